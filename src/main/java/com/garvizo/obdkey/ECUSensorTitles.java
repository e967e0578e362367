/*
 * Turns a numeric PID code and a language number into one display entry drawn from a fixed,
 * in-memory table of sensor titles. Two tables work together: nLookUpPid folds the 80 possible
 * codes onto 69 row positions, and sensorTitle holds one 69-entry row for each of seven languages.
 * GetSensorTitle reads the position first and then indexes the chosen language row with it.
 * Nothing is computed or cached at run time, and no state changes after construction, so callers
 * need no set-up call before a lookup.
 */
package com.garvizo.obdkey;

/**
 * Both tables are instance fields built by field initialisers, so every new ECUSensorTitles
 * allocates its own copy of all 483 entries (7 rows of 69). Holding one instance and reusing it
 * avoids rebuilding them. Lookups on one instance always return the same EcuSensor objects.
 */
public class ECUSensorTitles {
    /**
     * Maps a PID (0 to 79, the array index) to a position in each language row of sensorTitle.
     * Values run from 0x00 to 0x44 (68), so every stored value lands inside a 69-entry row. Codes
     * with no title of their own hold 0x00 and therefore show whatever is at position 0 (the
     * throttle-position title). That covers 0x00 to 0x02, 0x13, 0x1C to 0x1E, 0x20, 0x40, 0x41 and
     * 0x4F; 0x11 also maps to 0 and is the code that really selects that title. Codes up to 0x10
     * land in a shuffled order: 0x04→0x03, 0x05→0x0C, 0x0C→0x01, 0x0D→0x02, 0x0E→0x04. Codes 0x14
     * to 0x1B and 0x22 to 0x3F run in step with the rows, offset by a fixed amount (0x24→0x1D,
     * 0x3F→0x38). Three codes jump to the extra titles placed just after the first 22 rows:
     * 0x03→0x16, 0x42→0x17, 0x1F→0x18. If a title is inserted or removed in sensorTitle, every
     * value here at or above that position must be shifted by one, and the table must stay at
     * exactly 80 entries unless the range of PIDs is meant to change.
     */
    private int[] nLookUpPid = {
            0x00,0x00,0x00,0x16,0x03,0x0c,0x07,0x08,
            0x09,0x0a,0x0d,0x05,0x01,0x02,0x04,0x0b,
            0x06,0x00,0x19,0x00,0x0e,0x0f,0x10,0x11,
            0x12,0x13,0x14,0x15,0x00,0x00,0x00,0x18,
            0x00,0x1a,0x1b,0x1c,0x1d,0x1e,0x1f,0x20,
            0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x28,
            0x29,0x2a,0x2B,0x2c,0x2d,0x2e,0x2f,0x30,
            0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,
            0x00,0x00,0x17,0x39,0x3a,0x3b,0x3c,0x3d,
            0x3e,0x3f,0x40,0x41,0x42,0x43,0x44,0x00
    };

    /**
     * Row 0 to row 6 is the language index passed as nLang. Each row lists its entries in the same
     * order, and a row's trailing hex labels mean two different things. On the first 22 entries
     * they give the row position. From the 23rd entry onward, where "Fuel System" sits unlabelled
     * at position 22, they give the PID whose nLookUpPid value points there. For example, "Control
     * Module Voltage" at position 23 is labelled 0x42, and nLookUpPid[0x42] is 0x17. Each
     * constructor call passes a title and two unit strings or nulls. The field is neither private
     * nor final, so code in the same package can replace a row or an entry, and GetSensorTitle
     * returns whatever is stored there.
     */
    EcuSensor[][] sensorTitle = {
            { // 0x00 - English
                    new EcuSensor("Throttle position",                      null   ,           null   ),// 0x00
                    new EcuSensor("Engine RPM",                             null   ,           null   ),// 0x01
                    new EcuSensor("Vehicle speed"                          ,"(km/h)"          ,"(mph)"  ),// 0x02
                    new EcuSensor("Calculated load value %"                 ,null              ,null     ),// 0x03
                    new EcuSensor("Ignition timing advance °"               ,null              ,null     ),// 0x04
                    new EcuSensor("Intake air pressure"                     ,"(kPa)"           ,"(inMg)" ),// 0x05
                    new EcuSensor("Intake air flow rate"                    ,"(g/s)"           ,"(lb/min)"),// 0x06
                    new EcuSensor("Short term fuel trim"                    ,null              ,null     ),// 0x07
                    new EcuSensor("Long term fuel trim"                     ,null              ,null     ),// 0x08
                    new EcuSensor("Short term fuel trim 2"                  ,null              ,null     ),// 0x09
                    new EcuSensor("Long term fuel trim 2"                   ,null              ,null     ),// 0x0A
                    new EcuSensor("Air temperature"                         ,"(°C)"            ,"(°F)"   ),// 0x0B
                    new EcuSensor("Coolant temperature"                     ,"(°C)"            ,"(°F)"   ),// 0x0C
                    new EcuSensor("Fuel pressure"                           ,"(kPa)"           ,"(inMg)" ),// 0x0D
                    new EcuSensor("Oxygen Sensor 1"                         ,"(mV)"            ,"(mV)"   ),// 0x0E
                    new EcuSensor("Oxygen Sensor 2"                         ,"(mV)"            ,"(mV)"   ),// 0x0F
                    new EcuSensor("Oxygen Sensor 3"                         ,"(mV)"            ,"(mV)"   ),// 0x10
                    new EcuSensor("Oxygen Sensor 4"                         ,"(mV)"            ,"(mV)"   ),// 0x11
                    new EcuSensor("Oxygen Sensor 2-1"                       ,"(mV)"            ,"(mV)"   ),// 0x12
                    new EcuSensor("Oxygen Sensor 2-2"                       ,"(mV)"            ,"(mV)"   ),// 0x13
                    new EcuSensor("Oxygen Sensor 2-3"                       ,"(mV)"            ,"(mV)"   ),// 0x14
                    new EcuSensor("Oxygen Sensor 2-4"                       ,"(mV)"            ,"(mV)"   ),// 0x15 
                    new EcuSensor("Fuel System"                             ,"(Abs)"         ,"(Abs)") ,
                    new EcuSensor("Control Module Voltage"                  ,"(V)"           ,"(V)") ,// 0x42
                    new EcuSensor("Engine On Time"                          ,"(s)"           ,"(s)") ,// 0x1f
                    new EcuSensor("Cmnd 2ndary Air"                         ,null            ,null)  , // 0x12
                    new EcuSensor("Dist MIL On"                             ,"(km)"          ,"(km)") , // 0x21
                    new EcuSensor("Fuel Prss Rel Mnfd"                      ,"(kPa)"         ,"(inMg)") ,// 0x22
                    new EcuSensor("Fuel Prss Rel Atms"                      ,"(kPa)"         ,"(inMg)") ,// 0x23
                    new EcuSensor("Wide O2 Sens 1-1 λ"                      ,null            ,null) ,// 0x24
                    new EcuSensor("Wide O2 Sens 1-2 λ"                      ,null            ,null) ,// 0x25
                    new EcuSensor("Wide O2 Sens 1-3 λ"                     ,null             ,null) ,// 0x26
                    new EcuSensor("Wide O2 Sens 1-4 λ"                     ,null             ,null) ,// 0x27
                    new EcuSensor("Wide O2 Sens 2-1 λ"                     ,null            ,null) ,// 0x28
                    new EcuSensor("Wide O2 Sens 2-2 λ"                     ,null            ,null) ,// 0x29
                    new EcuSensor("Wide O2 Sens 2-3 λ"                     ,null            ,null),// 0x2a
                    new EcuSensor("Wide O2 Sens 2-4 λ"                      ,null           ,null),// 0x2b
                    new EcuSensor("Cmnd EGR %"                              ,null           ,null),// 0x2C
                    new EcuSensor("EGR Error %"                             ,null           ,null),// 0x2D
                    new EcuSensor("Cmnd Evap Purge %"                       ,null           ,null),// 0x2E 
                    new EcuSensor("Fuel Level %"                            ,null           ,null),// 0x2F
                    new EcuSensor("Warm-ups since codes cleared"            ,null           ,null),// 0x30
                    new EcuSensor("Dist since codes clrd"                   ,"km"           ,"km") ,//0x31
                    new EcuSensor("Evap Sys Vapor Press"                    ,"kPa"           ,"inMg") ,//0x32
                    new EcuSensor("Barometric press."                       ,"kPa"           ,"inMg") ,//0x33
                    new EcuSensor("O2 B1S1 WR λ"                            ,null           ,null) ,// 0x34
                    new EcuSensor("O2 B1S2 WR λ"                            ,null           ,null) ,// 0x35
                    new EcuSensor("O2 B1S3 WR λ"                            ,null           ,null) ,// 0x36
                    new EcuSensor("O2 B1S4 WR λ"                           ,null            ,null) ,// 0x37
                    new EcuSensor("O2 B2S1 WR λ"                            ,null           ,null) ,// 0x38
                    new EcuSensor("O2 B2S2 WR λ"                            ,null           ,null) ,// 0x39
                    new EcuSensor("O2 B2S3 WR λ"                            ,null           ,null) ,// 0x3A
                    new EcuSensor("O2 B2S4 WR λ"                            ,null           ,null) ,// 0x3B
                    new EcuSensor("Catalyst Temp B1S1"                      ,"(°C)"        ,"(°F)") ,// 0x3C
                    new EcuSensor("Catalyst Temp B2S1"                      ,"(°C)"        ,"(°F)") ,// 0x3D
                    new EcuSensor("Catalyst Temp B1S2"                      ,"(°C)"        ,"(°F)") ,// 0x3E
                    new EcuSensor("Catalyst Temp B2S2"                      ,"(°C)"        ,"(°F)") ,// 0x3F
                    new EcuSensor("Absolute Load %"                         ,null          ,null) , // 0x43
                    new EcuSensor("Commnded Eq Ratio"                       ,null          ,null) , // 0x44
                    new EcuSensor("Rel Throttle Pos %"                      ,null          ,null) , // 0x45
                    new EcuSensor("Amb Air Temp"                            ,"(°C)"        ,"(°F)") , // 0x46
                    new EcuSensor("Abs Throttle Pos B %"                    ,null          ,null) , // 0x47
                    new EcuSensor("Abs Throttle Pos C %"                    ,null          ,null) , // 0x48
                    new EcuSensor("Acclr Pedal Pos D %"                     ,null           ,null) , // 0x49
                    new EcuSensor("Acclr Pedal Pos E %"                     ,null           ,null) , // 0x4A
                    new EcuSensor("Acclr Pedal Pos F %"                     ,null           ,null) , // 0x4B
                    new EcuSensor("Commnded Throttle Act Ctrl %"            ,null           ,null) , // 0x4C
                    new EcuSensor("Mins engine run with MIL on"             ,null           ,null), // 0x4D
                    new EcuSensor("Time since codes clrd"                   ,null           ,null)  // 0x4E
            },// end of English


            { // 0x01 - Français
                    new EcuSensor("Position du papillon"                  ,null           ,null),// 0x00
                    new EcuSensor("Régime moteur"                         ,null           ,null),// 0x01
                    new EcuSensor("Vitesse du véhicule"                   ,"(km/h)"       ,"(mph)"),// 0x02
                    new EcuSensor("Charge calculée moteur %"              ,null           ,null),// 0x03
                    new EcuSensor("Avance à l'allumage °"                 ,null         ,null),// 0x04
                    new EcuSensor("Pression d'air"                   ,"(kPa)"           ,"(inMg)"),// 0x05
                    new EcuSensor("Débit d'air (admission)"            ,"(g/s)"           ,"(lb/min)"),// 0x06
                    new EcuSensor("CT correction carburant"               ,null           ,null),// 0x07
                    new EcuSensor("LT correction carburant"                ,null           ,null),// 0x08
                    new EcuSensor("CT correction carburant 2"             ,null           ,null),// 0x09
                    new EcuSensor("LT correction carburant 2"              ,null           ,null),// 0x0A
                    new EcuSensor("Température d'air"                     ,"(°C)"         ,"(°F)"),// 0x0B
                    new EcuSensor("Température d'eau"                     ,"(°C)"         ,"(°F)"),// 0x0C
                    new EcuSensor("Pression carburant"                    ,"(kPa)"        ,"(inMg)"),// 0x0D
                    new EcuSensor("Sonde à oxygène 1"                      ,"(mV)"        ,"(mV)"),// 0x0E
                    new EcuSensor("Sonde à oxygène 2"                      ,"(mV)"        ,"(mV)"),// 0x0F
                    new EcuSensor("Sonde à oxygène 3"                      ,"(mV)"        ,"(mV)"),// 0x10
                    new EcuSensor("Sonde à oxygène 4"                      ,"(mV)"        ,"(mV)"),// 0x11
                    new EcuSensor("Sonde à oxygène 2-1"                    ,"(mV)"        ,"(mV)"),// 0x12
                    new EcuSensor("Sonde à oxygène 2-2"                   ,"(mV)"         ,"(mV)"),// 0x13
                    new EcuSensor("Sonde à oxygène 2-3"                   ,"(mV)"         ,"(mV)"),// 0x14
                    new EcuSensor("Sonde à oxygène 2-4"                   ,"(mV)"         ,"(mV)"),// 0x15 
                    new EcuSensor("Fuel System"                           ,"(Abs)"      ,"(Abs)") ,
                    new EcuSensor("Control Module Voltage"                ,"(V)"        ,"(V)") ,// 0x42
                    new EcuSensor("Engine On Time"                        ,"(s)"        ,"(s)") ,// 0x1f
                    new EcuSensor("Cmnd 2ndary Air"                       ,null         ,null)  , // 0x12
                    new EcuSensor("Dist MIL On"                           ,"(km)"       ,"(km)") , // 0x21
                    new EcuSensor("Fuel Prss Rel Mnfd"                    ,"(kPa)"      ,"(kPa)") ,// 0x22
                    new EcuSensor("Fuel Prss Rel Atms"                    ,"(kPa)"      ,"(kPa)") ,// 0x23
                    new EcuSensor("Wide O2 Sens 1-1 λ"                    ,null            ,null) ,// 0x24
                    new EcuSensor("Wide O2 Sens 1-2 λ"                    ,null            ,null) ,// 0x25
                    new EcuSensor("Wide O2 Sens 1-3 λ"                   ,null             ,null) ,// 0x26
                    new EcuSensor("Wide O2 Sens 1-4 λ"                   ,null             ,null) ,// 0x27
                    new EcuSensor("Wide O2 Sens 2-1 λ"                   ,null            ,null) ,// 0x28
                    new EcuSensor("Wide O2 Sens 2-2 λ"                   ,null            ,null) ,// 0x29
                    new EcuSensor("Wide O2 Sens 2-3 λ"                   ,null            ,null),// 0x2a
                    new EcuSensor("Wide O2 Sens 2-4 λ"                   ,null            ,null),// 0x2b
                    new EcuSensor("Cmnd EGR %"                           ,null            ,null),// 0x2C
                    new EcuSensor("EGR Error %"                         ,null             ,null),// 0x2D
                    new EcuSensor("Cmnd Evap Purge %"                    ,null            ,null),// 0x2E 
                    new EcuSensor("Fuel Level %"                       ,null              ,null),// 0x2F
                    new EcuSensor("Warm-ups since codes cleared"        ,null             ,null),// 0x30
                    new EcuSensor("Dist since codes clrd"                 ,"km"           ,"km") ,//0x31
                    new EcuSensor("Evap Sys Vapor Press"                 ,"kPa"           ,"inMg") ,//0x32
                    new EcuSensor("Barometric press."                    ,"kPa"           ,"inMg") ,//0x33
                    new EcuSensor("O2 B1S1 WR λ"                        ,null           ,null) ,// 0x34
                    new EcuSensor("O2 B1S2 WR λ"                        ,null           ,null) ,// 0x35
                    new EcuSensor("O2 B1S3 WR λ"                        ,null           ,null) ,// 0x36
                    new EcuSensor("O2 B1S4 WR λ"                      ,null             ,null) ,// 0x37
                    new EcuSensor("O2 B2S1 WR λ"                      ,null             ,null) ,// 0x38
                    new EcuSensor("O2 B2S2 WR λ"                      ,null             ,null) ,// 0x39
                    new EcuSensor("O2 B2S3 WR λ"                      ,null             ,null) ,// 0x3A
                    new EcuSensor("O2 B2S4 WR λ"                      ,null             ,null) ,// 0x3B
                    new EcuSensor("Catalyst Temp B1S1"               ,"(°C)"          ,"(°F)") ,// 0x3C
                    new EcuSensor("Catalyst Temp B2S1"               ,"(°C)"          ,"(°F)") ,// 0x3D
                    new EcuSensor("Catalyst Temp B1S2"               ,"(°C)"          ,"(°F)") ,// 0x3E
                    new EcuSensor("Catalyst Temp B2S2"               ,"(°C)"          ,"(°F)") ,// 0x3F
                    new EcuSensor("Absolute Load %"                 ,null          ,null) , // 0x43
                    new EcuSensor("Commnded Eq Ratio"               ,null          ,null) , // 0x44
                    new EcuSensor("Rel Throttle Pos %"              ,null          ,null) , // 0x45
                    new EcuSensor("Amb Air Temp"                   ,"(°C)"        ,"(°F)") , // 0x46
                    new EcuSensor("Abs Throttle Pos B %"           ,null          ,null) , // 0x47
                    new EcuSensor("Abs Throttle Pos C %"          ,null          ,null) , // 0x48
                    new EcuSensor("Acclr Pedal Pos D %"           ,null           ,null) , // 0x49
                    new EcuSensor("Acclr Pedal Pos E %"           ,null           ,null) , // 0x4A
                    new EcuSensor("Acclr Pedal Pos F %"           ,null           ,null) , // 0x4B
                    new EcuSensor("Commnded Throttle Act Ctrl %"  ,null           ,null) , // 0x4C
                    new EcuSensor("Mins engine run with MIL on"   ,null           ,null), // 0x4D
                    new EcuSensor("Time since codes clrd"           ,null          ,null)  // 0x4E
            },// end of Français


            { // 0x02 - Deutsch
                    new EcuSensor("Drosselkl. Stellung"                   ,null ,null ),// 0x00
                    new EcuSensor("Motor U/min"                           ,null ,null ),// 0x01
                    new EcuSensor("Geschwindigkeit"                       ,"(km/h)"  ,"(mph)" ),// 0x02
                    new EcuSensor("Berechn. Lastwert %"                     ,null ,null ),// 0x03
                    new EcuSensor("Zündvoreilung °"                       ,null ,null ),// 0x04
                    new EcuSensor("Ansaug-Luftdruck"                      ,"(kPa)" ,"(inMg)" ),// 0x05
                    new EcuSensor("Ansaug-Luftmenge"                      ,"(g/s)"   ,"(lb/min)" ),// 0x06
                    new EcuSensor("Kurzz. Kraftst. Trim"                   ,null ,null ),// 0x07
                    new EcuSensor("Langz. Kraftst. Trim"                         ,null ,null ),// 0x08
                    new EcuSensor("Kurzz. Kraftst. Trim 2"                       ,null ,null ),// 0x09
                    new EcuSensor("Langz. Kraftst. Trim 2"                       ,null ,null ),// 0x0A
                    new EcuSensor("Lufttemperatur"                       ,"(°C)"  ,"(°F)" ),// 0x0B
                    new EcuSensor("Kühlmitteltemp."                            ,"(°C)"  ,"(°F)" ),// 0x0C
                    new EcuSensor("Kraftstoffdruck"                       ,"(kPa)" ,"(inMg)" ),// 0x0D
                    new EcuSensor("Lambdasonde 1"                            ,"(mV)"  ,"(mV)" ),// 0x0E
                    new EcuSensor("Lambdasonde 2"                     ,"(mV)" ,"(mV)" ),// 0x0F
                    new EcuSensor("Lambdasonde 3"                                ,"(mV)" ,"(mV)" ),// 0x10
                    new EcuSensor("Lambdasonde 4"                     ,"(mV)" ,"(mV)" ),// 0x11
                    new EcuSensor("Lambdasonde 2-1"                           ,"(mV)" ,"(mV)" ),// 0x12
                    new EcuSensor("Lambdasonde 2-2"                          ,"(mV)" ,"(mV)" ),// 0x13
                    new EcuSensor("Lambdasonde 2-3"                          ,"(mV)" ,"(mV)" ),// 0x14
                    new EcuSensor("Lambdasonde 2-4"                          ,"(mV)" ,"(mV)" ),// 0x15
                    new EcuSensor("Fuel System"                          ,"(Abs)" ,"(Abs)" ) ,
                    new EcuSensor("Control Module Voltage"               ,"(V)" ,"(V)" ) ,// 0x42
                    new EcuSensor("Engine On Time"                       ,"(s)" ,"(s)" ) ,// 0x1f
                    new EcuSensor("Cmnd 2ndary Air"                      ,null ,null  ) , // 0x12
                    new EcuSensor("Dist MIL On"                          ,"(km)" ,"(km)" ) , // 0x21
                    new EcuSensor("Fuel Prss Rel Mnfd"                   ,"(kPa)" ,"(kPa)" ) ,// 0x22
                    new EcuSensor("Fuel Prss Rel Atms"                   ,"(kPa)" ,"(kPa)" ) ,// 0x23
                    new EcuSensor("Wide O2 Sens 1-1 λ"                   ,null ,null ) ,// 0x24
                    new EcuSensor("Wide O2 Sens 1-2 λ"                   ,null ,null ) ,// 0x25
                    new EcuSensor("Wide O2 Sens 1-3 λ"                  ,null  ,null ) ,// 0x26
                    new EcuSensor("Wide O2 Sens 1-4 λ"                  ,null  ,null ) ,// 0x27
                    new EcuSensor("Wide O2 Sens 2-1 λ"                  ,null ,null ) ,// 0x28
                    new EcuSensor("Wide O2 Sens 2-2 λ"                  ,null ,null ) ,// 0x29
                    new EcuSensor("Wide O2 Sens 2-3 λ"                  ,null ,null ),// 0x2a
                    new EcuSensor("Wide O2 Sens 2-4 λ"                  ,null ,null ),// 0x2b
                    new EcuSensor("Cmnd EGR %"                          ,null ,null ),// 0x2C
                    new EcuSensor("EGR Error %"                         ,null ,null ),// 0x2D
                    new EcuSensor("Cmnd Evap Purge %"                   ,null ,null ),// 0x2E 
                    new EcuSensor("Fuel Level %"                        ,null ,null ),// 0x2F
                    new EcuSensor("Warm-ups since codes cleared"        ,null ,null ),// 0x30
                    new EcuSensor("Dist since codes clrd"               ,"km" ,"km" ) ,//0x31
                    new EcuSensor("Evap Sys Vapor Press"                ,"kPa" ,"inMg" ) ,//0x32
                    new EcuSensor("Barometric press."                   ,"kPa" ,"inMg" ) ,//0x33
                    new EcuSensor("O2 B1S1 WR λ"                       ,null ,null ) ,// 0x34
                    new EcuSensor("O2 B1S2 WR λ"                       ,null ,null ) ,// 0x35
                    new EcuSensor("O2 B1S3 WR λ"                       ,null ,null ) ,// 0x36
                    new EcuSensor("O2 B1S4 WR λ"                      ,null  ,null ) ,// 0x37
                    new EcuSensor("O2 B2S1 WR λ"                      ,null  ,null ) ,// 0x38
                    new EcuSensor("O2 B2S2 WR λ"                      ,null  ,null ) ,// 0x39
                    new EcuSensor("O2 B2S3 WR λ"                      ,null  ,null ) ,// 0x3A
                    new EcuSensor("O2 B2S4 WR λ"                      ,null  ,null ) ,// 0x3B
                    new EcuSensor("Catalyst Temp B1S1"                ,"(°C)" ,"(°F)" ) ,// 0x3C
                    new EcuSensor("Catalyst Temp B2S1"                ,"(°C)" ,"(°F)" ) ,// 0x3D
                    new EcuSensor("Catalyst Temp B1S2"                ,"(°C)" ,"(°F)" ) ,// 0x3E
                    new EcuSensor("Catalyst Temp B2S2"                ,"(°C)" ,"(°F)" ) ,// 0x3F
                    new EcuSensor("Absolute Load %"                     ,null ,null ) , // 0x43
                    new EcuSensor("Commnded Eq Ratio"                  ,null ,null ) , // 0x44
                    new EcuSensor("Rel Throttle Pos %"                 ,null ,null ) , // 0x45
                    new EcuSensor("Amb Air Temp"                       ,"(°C)" ,"(°F)" ) , // 0x46
                    new EcuSensor("Abs Throttle Pos B %"               ,null ,null ) , // 0x47
                    new EcuSensor("Abs Throttle Pos C %"               ,null ,null ) , // 0x48
                    new EcuSensor("Acclr Pedal Pos D %"                ,null ,null ) , // 0x49
                    new EcuSensor("Acclr Pedal Pos E %"                ,null ,null ) , // 0x4A
                    new EcuSensor("Acclr Pedal Pos F %"                ,null ,null ) , // 0x4B
                    new EcuSensor("Commnded Throttle Act Ctrl %"       ,null ,null ) , // 0x4C
                    new EcuSensor("Mins engine run with MIL on"        ,null ,null ), // 0x4D
                    new EcuSensor("Time since codes clrd"              ,null ,null )  // 0x4E
            },// end of Deutsch


            { // 0x03 -       Nederlands
                    new EcuSensor("Gaspedaal Positie"                           ,null ,null ),// 0x00
                    new EcuSensor("Toerental RPM"                              ,null ,null ),// 0x01 
                    new EcuSensor("Snelheid"                              ,"(km/h)" ,"(mph)" ),// 0x02
                    new EcuSensor("Berekende Belasting %"                    ,null ,null ),// 0x03
                    new EcuSensor("Ontstekingstijdstip °"                      ,null ,null ),// 0x04
                    new EcuSensor("Inlaatlucht Druk"                      ,"(kPa)" ,"(inMg)" ),// 0x05
                    new EcuSensor("Inlaatlucht Snelheid"                  ,"(g/s)" ,"(lb/min)" ),// 0x06
                    new EcuSensor("Korte Term Br.st. Inst."                       ,null ,null ),// 0x07
                    new EcuSensor("Lange Term Br.st. Inst."                        ,null ,null ),// 0x08
                    new EcuSensor("Korte Term Br.st. Inst. 2"                           ,null ,null ),// 0x09
                    new EcuSensor("Lange Term Br.st. Inst. 2"                           ,null ,null ),// 0x0A
                    new EcuSensor("Lucht Temperatuur"                     ,"(°C)" ,"(°F)" ),// 0x0B
                    new EcuSensor("Koelwater Temperatuur"                   ,"(°C)" ,"(°F)" ),// 0x0C
                    new EcuSensor("Brandstof Druk"                     ,"(kPa)" ,"(inMg)" ),// 0x0D
                    new EcuSensor("Zuurstof Opnemer 1"                            ,"(mV)" ,"(mV)" ),// 0x0E
                    new EcuSensor("Zuurstof Opnemer 2"                      ,"(mV)" ,"(mV)" ),// 0x0F
                    new EcuSensor("Zuurstof Opnemer 3"                            ,"(mV)" ,"(mV)" ),// 0x10
                    new EcuSensor("Zuurstof Opnemer 4"                      ,"(mV)" ,"(mV)" ),// 0x11
                    new EcuSensor("Zuurstof Opnemer 2-1"                        ,"(mV)" ,"(mV)" ),// 0x12
                    new EcuSensor("Zuurstof Opnemer 2-2"                        ,"(mV)" ,"(mV)" ),// 0x13
                    new EcuSensor("Zuurstof Opnemer 2-3"                        ,"(mV)" ,"(mV)" ),// 0x14
                    new EcuSensor("Zuurstof Opnemer 2-4"                        ,"(mV)" ,"(mV)" ),// 0x15
                    new EcuSensor("Fuel System"                               ,"(Abs)" ,"(Abs)" ) ,
                    new EcuSensor("Control Module Voltage"                    ,"(V)" ,"(V)" ) ,// 0x42
                    new EcuSensor("Engine On Time"                            ,"(s)" ,"(s)" ) ,// 0x1f
                    new EcuSensor("Cmnd 2ndary Air"                          ,null ,null  ) , // 0x12
                    new EcuSensor("Dist MIL On"                             ,"(km)" ,"(km)" ) , // 0x21
                    new EcuSensor("Fuel Prss Rel Mnfd"                       ,"(kPa)" ,"(kPa)" ) ,// 0x22
                    new EcuSensor("Fuel Prss Rel Atms"                        ,"(kPa)" ,"(kPa)" ) ,// 0x23
                    new EcuSensor("Wide O2 Sens 1-1 λ"                     ,null  ,null ) ,// 0x24
                    new EcuSensor("Wide O2 Sens 1-2 λ"                     ,null  ,null ) ,// 0x25
                    new EcuSensor("Wide O2 Sens 1-3 λ"                    ,null ,null ) ,// 0x26
                    new EcuSensor("Wide O2 Sens 1-4 λ"                    ,null ,null ) ,// 0x27
                    new EcuSensor("Wide O2 Sens 2-1 λ"                   ,null ,null ) ,// 0x28
                    new EcuSensor("Wide O2 Sens 2-2 λ"                    ,null ,null ) ,// 0x29
                    new EcuSensor("Wide O2 Sens 2-3 λ"                   ,null ,null ),// 0x2a
                    new EcuSensor("Wide O2 Sens 2-4 λ"                  ,null ,null ),// 0x2b
                    new EcuSensor("Cmnd EGR %"                           ,null ,null ),// 0x2C
                    new EcuSensor("EGR Error %"                          ,null ,null ),// 0x2D
                    new EcuSensor("Cmnd Evap Purge %"                    ,null ,null ),// 0x2E 
                    new EcuSensor("Fuel Level %"                         ,null ,null ),// 0x2F
                    new EcuSensor("Warm-ups since codes cleared"        ,null ,null ),// 0x30
                    new EcuSensor("Dist since codes clrd"                 ,"km" ,"km" ) ,//0x31
                    new EcuSensor("Evap Sys Vapor Press"                 ,"kPa" ,"inMg" ) ,//0x32
                    new EcuSensor("Barometric press."                    ,"kPa" ,"inMg" ) ,//0x33
                    new EcuSensor("O2 B1S1 WR λ"                        ,null ,null ) ,// 0x34
                    new EcuSensor("O2 B1S2 WR λ"                        ,null ,null ) ,// 0x35
                    new EcuSensor("O2 B1S3 WR λ"                        ,null ,null ) ,// 0x36
                    new EcuSensor("O2 B1S4 WR λ"                       ,null ,null ) ,// 0x37
                    new EcuSensor("O2 B2S1 WR λ"                       ,null ,null ) ,// 0x38
                    new EcuSensor("O2 B2S2 WR λ"                       ,null ,null ) ,// 0x39
                    new EcuSensor("O2 B2S3 WR λ"                       ,null ,null ) ,// 0x3A
                    new EcuSensor("O2 B2S4 WR λ"                       ,null ,null ) ,// 0x3B
                    new EcuSensor("Catalyst Temp B1S1"                 ,"(°C)" ,"(°F)" ) ,// 0x3C
                    new EcuSensor("Catalyst Temp B2S1"                 ,"(°C)" ,"(°F)" ) ,// 0x3D
                    new EcuSensor("Catalyst Temp B1S2"                 ,"(°C)" ,"(°F)" ) ,// 0x3E
                    new EcuSensor("Catalyst Temp B2S2"                ,"(°C)" ,"(°F)" ) ,// 0x3F
                    new EcuSensor("Absolute Load %"                     ,null ,null ) , // 0x43
                    new EcuSensor("Commnded Eq Ratio"                  ,null ,null ) , // 0x44
                    new EcuSensor("Rel Throttle Pos %"                 ,null ,null ) , // 0x45
                    new EcuSensor("Amb Air Temp"                       ,"(°C)" ,"(°F)" ) , // 0x46
                    new EcuSensor("Abs Throttle Pos B %"               ,null ,null ) , // 0x47
                    new EcuSensor("Abs Throttle Pos C %"               ,null ,null ) , // 0x48
                    new EcuSensor("Acclr Pedal Pos D %"                ,null ,null ) , // 0x49
                    new EcuSensor("Acclr Pedal Pos E %"                ,null ,null ) , // 0x4A
                    new EcuSensor("Acclr Pedal Pos F %"                ,null ,null ) , // 0x4B
                    new EcuSensor("Commnded Throttle Act Ctrl %"       ,null ,null ) , // 0x4C
                    new EcuSensor("Mins engine run with MIL on"        ,null ,null ), // 0x4D
                    new EcuSensor("Time since codes clrd"              ,null ,null )  // 0x4E
            },// end of Nederlands


            { // 0x04 -        Español
                    new EcuSensor("Posicion del acelerador"                 ,null ,null ),// 0x00
                    new EcuSensor("RPM del motor"                           ,null ,null ),// 0x01
                    new EcuSensor("Velocidad del vehiculo"                 ,"(km/h)" ,"(mph)" ),// 0x02
                    new EcuSensor("% de carga calculada"                     ,null ,null ),// 0x03
                    new EcuSensor("Avance del tiempo de enc."                        ,null ,null ),// 0x04
                    new EcuSensor("Pres.de flujo de aire ad."              ,"(kPa)" ,"(inMg)" ),// 0x05
                    new EcuSensor("Prop.de flujo de aire ad."             ,"(g/s)" ,"(lb/min)" ),// 0x06
                    new EcuSensor("Regulac. corta de nafta"                                      ,null ,null ),// 0x07
                    new EcuSensor("Regulac. larga de nafta"                        ,null ,null ),// 0x08
                    new EcuSensor("Regulac. corta de nafta 2"                              ,null ,null ),// 0x09
                    new EcuSensor("Regulac. larga de nafta 2"                               ,null ,null ),// 0x0A
                    new EcuSensor("Temperatura del aire"                   ,"(°C)" ,"(°F)" ),// 0x0B
                    new EcuSensor("Temp. del refrigerante"                 ,"(°C)" ,"(°F)" ),// 0x0C
                    new EcuSensor("Presión de combustible"                ,"(kPa)" ,"(inMg)" ),// 0x0D
                    new EcuSensor("Sensor de oxigeno 1"                            ,"(mV)" ,"(mV)" ),// 0x0E
                    new EcuSensor("Sensor de oxigeno 2"                             ,"(mV)" ,"(mV)" ),// 0x0F
                    new EcuSensor("Sensor de oxigeno 3"                              ,"(mV)" ,"(mV)" ),// 0x10
                    new EcuSensor("Sensor de oxigeno 4"                             ,"(mV)" ,"(mV)" ),// 0x11
                    new EcuSensor("Sensor de oxigeno 2-1"                           ,"(mV)" ,"(mV)" ),// 0x12
                    new EcuSensor("Sensor de oxigeno 2-2"                          ,"(mV)" ,"(mV)" ),// 0x13
                    new EcuSensor("Sensor de oxigeno 2-3"                           ,"(mV)" ,"(mV)" ),// 0x14
                    new EcuSensor("Sensor de oxigeno 2-4"                           ,"(mV)" ,"(mV)" ),// 0x15
                    new EcuSensor("Fuel System"                          ,"(Abs)" ,"(Abs)" ) ,
                    new EcuSensor("Control Module Voltage"               ,"(V)" ,"(V)" ) ,// 0x42
                    new EcuSensor("Engine On Time"                       ,"(s)" ,"(s)" ) ,// 0x1f
                    new EcuSensor("Cmnd 2ndary Air"                      ,null ,null  ) , // 0x12
                    new EcuSensor("Dist MIL On"                          ,"(km)" ,"(km)" ) , // 0x21
                    new EcuSensor("Fuel Prss Rel Mnfd"                   ,"(kPa)" ,"(kPa)" ) ,// 0x22
                    new EcuSensor("Fuel Prss Rel Atms"                   ,"(kPa)" ,"(kPa)" ) ,// 0x23
                    new EcuSensor("Wide O2 Sens 1-1 λ"                   ,null ,null ) ,// 0x24
                    new EcuSensor("Wide O2 Sens 1-2 λ"                   ,null ,null ) ,// 0x25
                    new EcuSensor("Wide O2 Sens 1-3 λ"                  ,null ,null ) ,// 0x26
                    new EcuSensor("Wide O2 Sens 1-4 λ"                  ,null ,null ) ,// 0x27
                    new EcuSensor("Wide O2 Sens 2-1 λ"                  ,null ,null ) ,// 0x28
                    new EcuSensor("Wide O2 Sens 2-2 λ"                  ,null ,null ) ,// 0x29
                    new EcuSensor("Wide O2 Sens 2-3 λ"                  ,null ,null ) ,// 0x2a
                    new EcuSensor("Wide O2 Sens 2-4 λ"                  ,null ,null ) ,// 0x2b
                    new EcuSensor("Cmnd EGR %"                          ,null ,null ) ,// 0x2C
                    new EcuSensor("EGR Error %"                         ,null ,null ) ,// 0x2D
                    new EcuSensor("Cmnd Evap Purge %"                   ,null ,null ) ,// 0x2E 
                    new EcuSensor("Fuel Level %"                        ,null ,null ) ,// 0x2F
                    new EcuSensor("Warm-ups since codes cleared"        ,null ,null ) ,// 0x30
                    new EcuSensor("Dist since codes clrd"               ,"km" ,"km" ) ,//0x31
                    new EcuSensor("Evap Sys Vapor Press"                ,"kPa" ,"inMg" ) ,//0x32
                    new EcuSensor("Barometric press."                   ,"kPa" ,"inMg" ) ,//0x33
                    new EcuSensor("O2 B1S1 WR λ"                        ,null ,null ) ,// 0x34
                    new EcuSensor("O2 B1S2 WR λ"                        ,null ,null ) ,// 0x35
                    new EcuSensor("O2 B1S3 WR λ"                        ,null ,null ) ,// 0x36
                    new EcuSensor("O2 B1S4 WR λ"                       ,null ,null ) ,// 0x37
                    new EcuSensor("O2 B2S1 WR λ"                       ,null ,null ) ,// 0x38
                    new EcuSensor("O2 B2S2 WR λ"                       ,null ,null ) ,// 0x39
                    new EcuSensor("O2 B2S3 WR λ"                       ,null ,null ) ,// 0x3A
                    new EcuSensor("O2 B2S4 WR λ"                       ,null ,null ) ,// 0x3B
                    new EcuSensor("Catalyst Temp B1S1"                 ,"(°C)" ,"(°F)" ) ,// 0x3C
                    new EcuSensor("Catalyst Temp B2S1"                 ,"(°C)" ,"(°F)" ) ,// 0x3D
                    new EcuSensor("Catalyst Temp B1S2"                 ,"(°C)" ,"(°F)" ) ,// 0x3E
                    new EcuSensor("Catalyst Temp B2S2"                 ,"(°C)" ,"(°F)" ) ,// 0x3F
                    new EcuSensor("Absolute Load %"                     ,null ,null ) , // 0x43
                    new EcuSensor("Commnded Eq Ratio"                  ,null ,null ) , // 0x44
                    new EcuSensor("Rel Throttle Pos %"                 ,null ,null ) , // 0x45
                    new EcuSensor("Amb Air Temp"                      ,"(°C)" ,"(°F)" ) , // 0x46
                    new EcuSensor("Abs Throttle Pos B %"              ,null ,null ) , // 0x47
                    new EcuSensor("Abs Throttle Pos C %"              ,null ,null ) , // 0x48
                    new EcuSensor("Acclr Pedal Pos D %"               ,null ,null ) , // 0x49
                    new EcuSensor("Acclr Pedal Pos E %"               ,null ,null ) , // 0x4A
                    new EcuSensor("Acclr Pedal Pos F %"               ,null ,null ) , // 0x4B
                    new EcuSensor("Commnded Throttle Act Ctrl %"      ,null ,null ) , // 0x4C
                    new EcuSensor("Mins engine run with MIL on"       ,null ,null ), // 0x4D
                    new EcuSensor("Time since codes clrd"             ,null ,null )  // 0x4E
            },// end of Español


            { // 0x05 -        Italiano
                    new EcuSensor("Posizione Valvola a Farfalla"                ,null ,null ),// 0x00
                    new EcuSensor("RPM Motore"                                   ,null ,null ),// 0x01
                    new EcuSensor("Velocità del Veicolo"                    ,"(km/h)" ,"(mph)" ),// 0x02
                    new EcuSensor("% di Carico Calcolata"                     ,null ,null ),// 0x03
                    new EcuSensor("Anticipo Iniezione °"                       ,null ,null ),// 0x04
                    new EcuSensor("Pressione Aria in Aspirazione"                     ,"(kPa)" ,"(inMg)" ),// 0x05
                    new EcuSensor("Portata aria in aspirazione"             ,"(g/s)" ,"(lb/min)" ),// 0x06
                    new EcuSensor("Short term fuel trim"                 ,null ,null ),// 0x07
                    new EcuSensor("Long term fuel trim"                    ,null ,null ),// 0x08
                    new EcuSensor("Short term fuel trim 2"                                   ,null ,null ),// 0x09
                    new EcuSensor("Long term fuel trim 2"                           ,null ,null ),// 0x0A
                    new EcuSensor("Temperatura Aria"                   ,"(°C)" ,"(°F)" ),// 0x0B
                    new EcuSensor("Temperatura Liquido Refrigerante"                ,"(°C)" ,"(°F)" ),// 0x0C
                    new EcuSensor("Pressione Carburante"                   ,"(kPa)" ,"(inMg)" ),// 0x0D
                    new EcuSensor("Sensore Ossigeno 1"                          ,"(mV)" ,"(mV)" ),// 0x0E
                    new EcuSensor("Sensore Ossigeno 2"                             ,"(mV)" ,"(mV)" ),// 0x0F
                    new EcuSensor("Sensore Ossigeno 3"                              ,"(mV)" ,"(mV)" ),// 0x10
                    new EcuSensor("Sensore Ossigeno 4"                           ,"(mV)" ,"(mV)" ),// 0x11
                    new EcuSensor("Sensore Ossigeno 2-1"                        ,"(mV)" ,"(mV)" ),// 0x12
                    new EcuSensor("Sensore Ossigeno 2-2"                        ,"(mV)" ,"(mV)" ),// 0x13
                    new EcuSensor("Sensore Ossigeno 2-3"                        ,"(mV)" ,"(mV)" ),// 0x14
                    new EcuSensor("Sensore Ossigeno 2-4"                        ,"(mV)" ,"(mV)" ),// 0x15
                    new EcuSensor("Sistema Carburante"                              ,"(Abs)" ,"(Abs)" ) ,
                    new EcuSensor("Tensione Centralina"                             ,"(V)" ,"(V)" ) ,// 0x42
                    new EcuSensor("Engine On Time"                                   ,"(s)" ,"(s)" ) ,// 0x1f
                    new EcuSensor("Cmnd 2ndary Air"                                 ,null ,null  ) , // 0x12
                    new EcuSensor("Dist MIL On"                                     ,"(km)" ,"(km)" ) , // 0x21
                    new EcuSensor("Pressione Carburante Rel Mnfd"                      ,"(kPa)" ,"(kPa)" ) ,// 0x22
                    new EcuSensor("Pressione Carburante (stima)"                       ,"(kPa)" ,"(kPa)" ) ,// 0x23
                    new EcuSensor("WR Sensore Ossigeno 1-1 λ"                     ,null ,null ) ,// 0x24
                    new EcuSensor("WR Sensore Ossigeno 1-2 λ"                     ,null ,null ) ,// 0x25
                    new EcuSensor("WR Sensore Ossigeno 1-3 λ"                    ,null ,null ) ,// 0x26
                    new EcuSensor("WR Sensore Ossigeno 1-4 λ"                    ,null ,null ) ,// 0x27
                    new EcuSensor("WR Sensore Ossigeno 2-1 λ"                   ,null ,null ) ,// 0x28
                    new EcuSensor("WR Sensore Ossigeno 2-2 λ"                   ,null ,null ) ,// 0x29
                    new EcuSensor("WR Sensore Ossigeno 2-3 λ"                   ,null ,null ),// 0x2a
                    new EcuSensor("WR Sensore Ossigeno 2-4 λ"                   ,null ,null ),// 0x2b
                    new EcuSensor("Cmnd EGR %"                                  ,null ,null ),// 0x2C
                    new EcuSensor("Errore EGR %"                                ,null ,null ),// 0x2D
                    new EcuSensor("Cmnd Evap Purge %"                           ,null ,null ),// 0x2E 
                    new EcuSensor("Livello Carburante %"                       ,null ,null ),// 0x2F
                    new EcuSensor("Accensioni dal Reset Centralina"           ,null ,null ),// 0x30
                    new EcuSensor("Dist Percorsa dal Reset Centralina"                  ,"km" ,"km" ) ,//0x31
                    new EcuSensor("Evap Sys Vapor Press"                     ,"kPa" ,"inMg" ) ,//0x32
                    new EcuSensor("Pressione Barometrica"                        ,"kPa" ,"inMg" ) ,//0x33
                    new EcuSensor("O2 B1S1 WR λ"                            ,null ,null ) ,// 0x34
                    new EcuSensor("O2 B1S2 WR λ"                            ,null ,null ) ,// 0x35
                    new EcuSensor("O2 B1S3 WR λ"                            ,null ,null ) ,// 0x36
                    new EcuSensor("O2 B1S4 WR λ"                            ,null ,null ) ,// 0x37
                    new EcuSensor("O2 B2S1 WR λ"                            ,null ,null ) ,// 0x38
                    new EcuSensor("O2 B2S2 WR λ"                            ,null ,null ) ,// 0x39
                    new EcuSensor("O2 B2S3 WR λ"                            ,null ,null ) ,// 0x3A
                    new EcuSensor("O2 B2S4 WR λ"                            ,null ,null ) ,// 0x3B
                    new EcuSensor("Temp Catalizzatore B1S1"                ,"(°C)" ,"(°F)" ) ,// 0x3C
                    new EcuSensor("Temp Catalizzatore B2S1"                ,"(°C)" ,"(°F)" ) ,// 0x3D
                    new EcuSensor("Temp Catalizzatore B1S2"                ,"(°C)" ,"(°F)" ) ,// 0x3E
                    new EcuSensor("Temp Catalizzatore B2S2"               ,"(°C)" ,"(°F)" ) ,// 0x3F
                    new EcuSensor("Carico Motore Assoluto %"                   ,null ,null ) , // 0x43
                    new EcuSensor("Rapporto di Equiv Imposto"                  ,null ,null ) , // 0x44
                    new EcuSensor("Pos Rel Valvola a Farfalla %"                 ,null ,null ) , // 0x45
                    new EcuSensor("Temp Esterna"                       ,"(°C)" ,"(°F)" ) , // 0x46
                    new EcuSensor("Pos Assoluta Valv a Farfalla B %"           ,null ,null ) , // 0x47
                    new EcuSensor("Pos Assoluta Valv a Farfalla C %"          ,null ,null ) , // 0x48
                    new EcuSensor("Pos Pedale Acc D %"           ,null ,null ) , // 0x49
                    new EcuSensor("Pos Pedale Acc E %"           ,null ,null ) , // 0x4A
                    new EcuSensor("Pos Pedale Acc F %"           ,null ,null ) , // 0x4B
                    new EcuSensor("Commnded Throttle Act Ctrl %"  ,null ,null ) , // 0x4C
                    new EcuSensor("Motore Funzionante con Spia Contr Motore Accesa"   ,null ,null ), // 0x4D
                    new EcuSensor("Tempo Trascorso dal Reset Centralina"           ,null ,null )  // 0x4E
            },// end of Italiano


            { // 0x06 -        Ελληνικά
                    new EcuSensor("Θέση Πεταλούδας"                   ,null ,null ),// 0x00
                    new EcuSensor("Στροφές Κινητήρα"                   ,null ,null ),// 0x01
                    new EcuSensor("Ταχύτητα Οχήματος"                   ,"(km/h)" ,"(mph)"),// 0x02
                    new EcuSensor("Υπολογιζόμενο Φορτίο %"                   ,null ,null ),// 0x03
                    new EcuSensor("Αβανς Στον 1° Κύλινδρο °"                   ,null ,null ),// 0x04
                    new EcuSensor("Απόλυτη Πίεση Πολλαπλής Εισαγωγής"                   ,"(kPa)" ,"(inMg)" ),// 0x05
                    new EcuSensor("Ροή Αέρα"                   ,"(g/s)" ,"(lb/min)" ),// 0x06
                    new EcuSensor("Βραχεία Διόρθωση Καυσίμου"                   ,null ,null ),// 0x07
                    new EcuSensor("Ευρεία Διόρθωση Καυσίμου"                   ,null ,null ),// 0x08
                    new EcuSensor("Βραχεία Διόρθωση Καυσίμου 2"                  ,null ,null ),// 0x09
                    new EcuSensor("Ευρεία Διόρθωση Καυσίμου 2"                   ,null ,null ),// 0x0A
                    new EcuSensor("Θερμοκρασία Αέρα Εισαγωγής"                   ,"(°C)" ,"(°F)" ),// 0x0B
                    new EcuSensor("Θερμοκρασία Ψυκτικού Κινητήρα"                   ,"(°C)" ,"(°F)" ),// 0x0C
                    new EcuSensor("Πίεση Καυσίμου Στη Μπεκιέρα"                   ,"(kPa)" ,"(inMg)" ),// 0x0D
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 1"                   ,"(mV)" ,"(mV)" ),// 0x0E
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 2"                   ,"(mV)" ,"(mV)" ),// 0x0F
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 3"                   ,"(mV)" ,"(mV)" ),// 0x10
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 4"                   ,"(mV)" ,"(mV)" ),// 0x11
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 2-1"                   ,"(mV)" ,"(mV)" ),// 0x12
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 2-2"                   ,"(mV)" ,"(mV)" ),// 0x13
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 2-3"                   ,"(mV)" ,"(mV)" ),// 0x14
                    new EcuSensor("Τάση Αισθητήρα Λάμδα 2-4"                   ,"(mV)" ,"(mV)" ),// 0x15
                    new EcuSensor("Κατάσταση Συστήματος"                              ,"(Abs)" ,"(Abs)" ) ,
                    new EcuSensor("Control Module Voltage"                             ,"(V)" ,"(V)" ) ,// 0x42
                    new EcuSensor("Engine On Time"                                   ,"(s)" ,"(s)" ) ,// 0x1f
                    new EcuSensor("Cmnd 2ndary Air"                                 ,null ,null  ) , // 0x12
                    new EcuSensor("Dist MIL On"                                     ,"(km)" ,"(km)" ) , // 0x21
                    new EcuSensor("Fuel Prss Rel Mnfd"                             ,"(kPa)" ,"(kPa)" ) ,// 0x22
                    new EcuSensor("Fuel Prss Rel Atms"                              ,"(kPa)" ,"(kPa)" ) ,// 0x23
                    new EcuSensor("Wide O2 Sens 1-1 λ"                       ,null ,null ) ,// 0x24
                    new EcuSensor("Wide O2 Sens 1-2 λ"                     ,null ,null ) ,// 0x25
                    new EcuSensor("Wide O2 Sens 1-3 λ"                     ,null ,null ) ,// 0x26
                    new EcuSensor("Wide O2 Sens 1-4 λ"                     ,null ,null ) ,// 0x27
                    new EcuSensor("Wide O2 Sens 2-1 λ"                     ,null ,null ) ,// 0x28
                    new EcuSensor("Wide O2 Sens 2-2 λ"                     ,null ,null ) ,// 0x29
                    new EcuSensor("Wide O2 Sens 2-3 λ"                     ,null ,null ),// 0x2a
                    new EcuSensor("Wide O2 Sens 2-4 λ"                     ,null ,null ),// 0x2b
                    new EcuSensor("Cmnd EGR %"                               ,null ,null ),// 0x2C
                    new EcuSensor("EGR Error %"                               ,null ,null ),// 0x2D
                    new EcuSensor("Cmnd Evap Purge %"                     ,null ,null ),// 0x2E 
                    new EcuSensor("Fuel Level %"                         ,null ,null ),// 0x2F
                    new EcuSensor("Warm-ups since codes cleared"        ,null ,null ),// 0x30
                    new EcuSensor("Dist since codes clrd"                 ,"km" ,"km" ) ,//0x31
                    new EcuSensor("Evap Sys Vapor Press"                 ,"kPa" ,"inMg" ) ,//0x32
                    new EcuSensor("Barometric press."                    ,"kPa" ,"inMg" ) ,//0x33
                    new EcuSensor("O2 B1S1 WR λ"                        ,null ,null ) ,// 0x34
                    new EcuSensor("O2 B1S2 WR λ"                        ,null ,null ) ,// 0x35
                    new EcuSensor("O2 B1S3 WR λ"                        ,null ,null ) ,// 0x36
                    new EcuSensor("O2 B1S4 WR λ"                       ,null ,null ) ,// 0x37
                    new EcuSensor("O2 B2S1 WR λ"                       ,null ,null ) ,// 0x38
                    new EcuSensor("O2 B2S2 WR λ"                       ,null ,null ) ,// 0x39
                    new EcuSensor("O2 B2S3 WR λ"                       ,null ,null ) ,// 0x3A
                    new EcuSensor("O2 B2S4 WR λ"                       ,null ,null ) ,// 0x3B
                    new EcuSensor("Catalyst Temp B1S1"                 ,"(°C)" ,"(°F)" ) ,// 0x3C
                    new EcuSensor("Catalyst Temp B2S1"                 ,"(°C)" ,"(°F)" ) ,// 0x3D
                    new EcuSensor("Catalyst Temp B1S2"                 ,"(°C)" ,"(°F)" ) ,// 0x3E
                    new EcuSensor("Catalyst Temp B2S2"                 ,"(°C)" ,"(°F)" ) ,// 0x3F
                    new EcuSensor("Absolute Load %"                     ,null,null ) , // 0x43
                    new EcuSensor("Commnded Eq Ratio"                  ,null ,null ) , // 0x44
                    new EcuSensor("Rel Throttle Pos %"                 ,null,null ) , // 0x45
                    new EcuSensor("Amb Air Temp"                      ,"(°C)" ,"(°F)" ) , // 0x46
                    new EcuSensor("Abs Throttle Pos B %"              ,null,null ) , // 0x47
                    new EcuSensor("Abs Throttle Pos C %"              ,null,null ) , // 0x48
                    new EcuSensor("Acclr Pedal Pos D %"               ,null,null ) , // 0x49
                    new EcuSensor("Acclr Pedal Pos E %"               ,null,null ) , // 0x4A
                    new EcuSensor("Acclr Pedal Pos F %"               ,null ,null ) , // 0x4B
                    new EcuSensor("Commnded Throttle Act Ctrl %"      ,null ,null ) , // 0x4C
                    new EcuSensor("Mins engine run with MIL on"       ,null ,null ), // 0x4D
                    new EcuSensor("Time since codes clrd"             ,null ,null )  // 0x4E
            },// end of Ελληνικά
    };

    /**
     * Returns the display entry for PID nPidVal in language nLang, resolved in two steps: nPidVal
     * picks a row position through nLookUpPid, then nLang picks the language row. The result is
     * the element stored in the table itself, not a new object, so repeated calls with the same
     * arguments return the same instance.
     */
    public EcuSensor GetSensorTitle(int nPidVal, int nLang)
    {
        // Two array reads with no range checks. nPidVal outside 0 to 79, or nLang outside 0 to 6,
        // throws ArrayIndexOutOfBoundsException, and so does any negative value. Worked example:
        // nPidVal = 0x0C and nLang = 0 give nLookUpPid[12] = 0x01, which is "Engine RPM". nPidVal =
        // 0x42 and nLang = 5 give nLookUpPid[66] = 0x17 = 23, which is "Tensione Centralina".
        // nPidVal = 0x1C gives 0x00 and returns the position-0 title of that language rather than
        // failing.
        return sensorTitle[nLang][nLookUpPid[nPidVal]];
    }
}
