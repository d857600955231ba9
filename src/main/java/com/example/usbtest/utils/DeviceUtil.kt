/*
 * Builds the settings screens for a connected device from one numeric pid that the device reports.
 * parsePid spreads the pid's low bits over pidMap, one Boolean per VARIANT, and derives the
 * GATEWAY, ECO and DWT_IVIT family flags plus MQTT. getDeviceName and createInterface read those
 * results, so parsePid has to run first. createInterface picks one of three builders; each fills
 * the shared cmdList buffer through the add* helpers, copies it into a SettingGroup in groupList
 * and clears it again. Gateways also get thirty per-slot device groups in gtElementList, while
 * infoList, wifiStatusList and cloudStatusList hold status rows that clearStats blanks.
 */
package com.example.usbtest.utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.example.usbtest.model.ActionType
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType

object DeviceUtil {

    /**
     * Each constant's ordinal is the pid bit that parsePid reads for it, counted from the least
     * significant end: RS_485 is bit 0, Ethernet bit 1, and so on up to DWT_GROUP at bit 11.
     * Adding, removing or reordering constants shifts the bit read for every later constant.
     */
    enum class VARIANT {
        RS_485,
        Ethernet,
        WiFi,
        LTE,
        BT,
        ARCH,
        RelCloud,
        EXT_SENSOR,
        CO2,
        Display,
        ECO,
        DWT_GROUP
    }

    /**
     * Sections for the current device. Every createInterface* builder clears it and appends copies
     * of cmdList, so it holds only the latest build.
     */
    @JvmField val groupList = mutableListOf<SettingGroup>()
    /**
     * Thirty gateway slot groups, with index i describing slot i. addGateWayRsElements rebuilds
     * the list from scratch on each call.
     */
    @JvmField val gtElementList = mutableListOf<SettingGroup>()
    /**
     * A var that holds a Compose state object. setSwitchChecked swaps the whole object, so a
     * reader that kept the earlier instance does not see values written through the new one.
     */
    @JvmField var isSwitchChecked = mutableStateOf(false)
    /**
     * Scratch buffer shared by the add* helpers. They append to it, and the builders copy it into
     * a group and then clear it. Anything still in it when a section starts ends up in that
     * section's group.
     */
    private val cmdList = mutableListOf<Setting>()
    /**
     * Keyed by VARIANT names. init seeds every name with false, so the `!!` lookups in this object
     * do not throw even before parsePid has run.
     */
    @JvmField val pidMap = mutableMapOf<String, Boolean>()
    /**
     * Rows that display values read from the device. parsePid writes the PID row, and
     * createInterfaceEco removes or restores the CO2 row.
     */
    @JvmField val infoList = mutableListOf<Setting>()
    /**
     * A fixed table of Wi-Fi status keys with their captions, built in init. clearStats blanks
     * their values.
     */
    @JvmField val wifiStatusList = mutableListOf<Setting>()
    /**
     * A table of cloud connection status keys with captions, shaped like wifiStatusList and
     * blanked the same way by clearStats.
     */
    @JvmField val cloudStatusList = mutableListOf<Setting>()

    @JvmField var command = 0
    @JvmField var commandDesc = ""

    //Параметр, присылаемый устройством (РП или GW)
    @JvmField var pid = 0

    // Вариант для для ECO и IVIT
    @JvmField var ECO = false
    @JvmField var DWT_IVIT = false

    // Вариант для для GATEWAY
    @JvmField var GATEWAY = false
    /**
     * Private, so it is reached from outside only through getMQTT and setMQTT. parsePid sets it
     * true only when it also sets GATEWAY true.
     */
    private var MQTT = false
    @JvmField var cloud = false

    //для отрисовки элементов Gateway по индексу
    @JvmField var elem = mutableStateOf(0)

    // основной массив приходящих даннных
    @JvmField var monitor: List<String> = listOf()

    // новый формат записи параметров шлюза
    var isNewGatewayFormat = false

    //версия ПО гейта
    var versionFloat = 0f

    // The CO2 info row, one object: an ECO without the module removes it, one with it puts it back.
    private val co2Info = Setting("CO2", "Угл. газ", SettingType.String).apply { extDesc = "ppm" }

    /**
     * Runs once, when the object is first touched. Seeding pidMap with false for every VARIANT
     * keeps the non-null assertions elsewhere from failing before a pid has been parsed.
     */
    init {
        for (i in VARIANT.values()) {
            pidMap[i.name] = false
        }
        infoList.clear()
        infoList.add(Setting("PID", "PID", SettingType.String))
        infoList.add(Setting("SERIAL", "Серийный номер", SettingType.String))
        infoList.add(Setting("IMEI", "IMEI", SettingType.String))
        infoList.add(Setting("ICCID", "ICCID", SettingType.String))
        // co2Info sits at index 4, right after ICCID. createInterfaceEco puts it back at that same
        // index, so the four rows added before it must stay four.
        infoList.add(co2Info)
        infoList.add(Setting("RH", "Влажность", SettingType.String).apply { extDesc = "%" })
        infoList.add(Setting("T", "T\u0435мпература", SettingType.String).apply { extDesc = "°C" })
        infoList.add(Setting("VER", "Версия прошивки", SettingType.String))

        wifiStatusList.clear()
        wifiStatusList.add(Setting("INIT.OK", "Инициализация прошла успешно", SettingType.String))
        wifiStatusList.add(Setting("INIT.ERR", "Ошибка инициализации", SettingType.String))
        wifiStatusList.add(Setting("CONN.ERR", "Ошибка подключения", SettingType.String))
        wifiStatusList.add(Setting("ONLINE", "В сети", SettingType.String))
        wifiStatusList.add(Setting("SEARCHIN", "Идет поиск", SettingType.String))
        wifiStatusList.add(Setting("OFFLINE", "Не в сети", SettingType.String))

        cloudStatusList.clear()
        cloudStatusList.add(Setting("OFFLINE", "Прибор не в сети", SettingType.String))
        cloudStatusList.add(Setting("CONNECT.ERR", "Ошибка подключения к серверу брокера", SettingType.String))
        cloudStatusList.add(Setting("PUBLIC.ERR", "Ошибка публикации в брокере", SettingType.String))
        cloudStatusList.add(Setting("PUBLIC.OK", "Публикация прошла успешно", SettingType.String))
    }

    fun getGroupList() = groupList
    fun getGtElementList() = gtElementList
    /**
     * Returns the MutableState holder itself, not its Boolean value.
     */
    fun isSwitchChecked() = isSwitchChecked

    fun setSwitchChecked(value: MutableState<Boolean>) {
        isSwitchChecked = value
    }

    fun getCmdList() = cmdList
    fun getPidMap() = pidMap
    fun getInfoList() = infoList
    fun getWifiStatusList() = wifiStatusList
    fun getCloudStatusList() = cloudStatusList

    fun getCommand() = command
    fun setCommand(value: Int) {
        command = value
    }

    fun getCommandDesc() = commandDesc
    fun setCommandDesc(value: String) {
        commandDesc = value
    }

    fun getPid() = pid
    fun setPid(value: Int) {
        pid = value
    }

    fun getECO() = ECO
    fun setECO(value: Boolean) {
        ECO = value
    }

    fun getDWT_IVIT() = DWT_IVIT
    fun setDWT_IVIT(value: Boolean) {
        DWT_IVIT = value
    }

    fun getGATEWAY() = GATEWAY
    fun setGATEWAY(value: Boolean) {
        GATEWAY = value
    }

    fun getMQTT() = MQTT
    fun setMQTT(value: Boolean) {
        MQTT = value
    }

    fun getCloud() = cloud
    fun setCloud(value: Boolean) {
        cloud = value
    }

    fun getElem() = elem
    /**
     * Like setSwitchChecked, this replaces the state object instead of writing its value, so
     * holders of the old object stop seeing updates.
     */
    fun setElem(value: MutableState<Int>) {
        elem = value
    }

    fun getMonitor() = monitor
    fun setMonitor(value: List<String>) {
        monitor = value
    }

    /**
     * parsePid() получает значение pid и разбирает его на список(pidMap) с именами участков для использования в дальнейшем.
     */
    fun parsePid() {
        // toBinaryString gives the unsigned bits without leading zeros, so the string is padded on
        // the left to make the per-bit indexing below line up.
        var pidstring = Integer.toBinaryString(pid)
        var padding = ""
        // Goes negative when the string is longer than 16 characters, for example a negative pid,
        // which yields 32 characters. The loop then runs zero times and the string is used as is;
        // indexing from its end still reaches the low bits.
        val paddingLength = 16 - pidstring.length
        for (j in 0 until paddingLength) {
            padding += "0"
        }
        pidstring = padding + pidstring
        println("pid = " + pidstring)
        var counter = 0
        // Walks the constants in ordinal order while counter indexes from the string's end, so
        // constant n reads bit n. Example: pid 2051 is 100000000011, padded to 0000100000000011.
        // Counters 0 and 1 read '1' (RS_485, Ethernet), counter 11 reads index 4, also '1'
        // (DWT_GROUP), and every other constant reads '0'. Only the low twelve bits are read;
        // higher bits never reach pidMap.
        for (i in VARIANT.values()) {
            pidMap[i.name] = (pidstring[pidstring.length - counter - 1] =='1')
            println(i.name + "=" + pidMap[i.name])
            counter++
        }
        // Shows the pid in decimal on the info row. The safe call leaves infoList untouched if no
        // PID row is present.
        infoList.find { it.name == "PID" }?.apply { value = pid.toString() }

        // разбираем линейку устройств
        GATEWAY = (pidMap["DWT_GROUP"]!! && !pidMap["ECO"]!!)
        // MQTT means a gateway with Ethernet but with neither BT nor RelCloud. For pid 2051,
        // GATEWAY is true because DWT_GROUP is set and ECO is clear, and MQTT is true because BT
        // and RelCloud are clear and Ethernet is set.
        MQTT = (GATEWAY && !pidMap["BT"]!! && pidMap["Ethernet"]!! && !pidMap["RelCloud"]!!)
        // Together with GATEWAY, these split on the DWT_GROUP and ECO bits. DWT_GROUP alone gives
        // GATEWAY, ECO alone gives ECO, and both give DWT_IVIT. When neither bit is set, all three
        // flags are false; getDeviceName then returns "error" and createInterface builds nothing.
        ECO = (!pidMap["DWT_GROUP"]!!&& pidMap["ECO"]!!)
        DWT_IVIT = (pidMap["DWT_GROUP"]!! && pidMap["ECO"]!!)
    }


    /**
     * Функция формирования наименования прибора.
     * Список используемой доступной периферии получен из разбора pid и записан в pidMap.
     */
    fun getDeviceName(): String {
        // The family checks run in the order GATEWAY, DWT_IVIT, ECO, and the first one that holds
        // returns. Within a family, suffixes are appended in a fixed order. For pid 2051 the
        // result is "GW-RS/E": "-RS" from RS_485 and "/E" from Ethernet.
        val str = StringBuilder()
        if (GATEWAY) {
            str.append("GW")
            if (pidMap["BT"]!!) str.append("-BT")
            if (pidMap["RS_485"]!!) str.append("-RS")
            if (pidMap["Ethernet"]!!) str.append("/E")
            if (pidMap["LTE"]!!) str.append("/LTE-N")
            if (pidMap["RelCloud"]!!) str.append("-1")
            return str.toString()
        }
        if (DWT_IVIT) {
            // The model prefix depends only on EXT_SENSOR, and the suffix depends only on
            // Ethernet. "-RS" is written whenever Ethernet is clear, even when RS_485 is clear
            // too.
            if (!pidMap["EXT_SENSOR"]!!) str.append("IVIT-M") else str.append("DVT-03")
            if (pidMap["Ethernet"]!!) str.append("-E") else str.append("-RS")
            return str.toString()
        }
        if (ECO) {
            // When ECO was set by parsePid, pidMap["ECO"] is true here, so the base name is
            // written. "C" marks CO2, "-11" or "-01" follows Display, and each other peripheral
            // adds its tag. A device with CO2 and WiFi but no display ends in "C-01-WiFi".
            if (pidMap["ECO"]!!) str.append("EClerk-Eco-M-RHT")
            if (pidMap["CO2"]!!) str.append("C")
            if (pidMap["Display"]!!) str.append("-11") else str.append("-01")
            if (pidMap["RS_485"]!!) str.append("-RS")
            if (pidMap["WiFi"]!!) str.append("-WiFi")
            if (pidMap["LTE"]!!) str.append("-LTE")
            if (pidMap["EXT_SENSOR"]!!) str.append("-e")
            return str.toString()
        }
        return "error"
    }

    /**
     * Appends a single choice setting to cmdList; createInterfaceGateway wraps it into the BT
     * section. The nine labels run 2 through 10, the same span as min and max.
     */
    fun addBtTimeout() {
        cmdList.add(Setting("BT_SENSTIMEOUT", "Таймаут молчания датчик(мин)", SettingType.Choice).apply {
            min = 2f
            max = 10f
            choiceList = arrayListOf("2", "3", "4", "5", "6", "7", "8", "9", "10")
            default = "2"
        })
    }

    /**
     * Rebuilds gtElementList as thirty groups, one per device slot 0..29, each headed by a GW
     * choice. Which settings a slot holds depends on the gateway's RS_485, RelCloud and BT bits.
     * When none of the listed combinations matches, a slot holds only its GW number setting.
     */
    fun addGateWayRsElements() {

        // Reused for every slot. It is cleared at the top of each pass and copied with
        // toMutableList when the group is built, so the groups never share it.
        val gtGroup = mutableListOf<Setting>()
        gtElementList.clear()

        // Thirty choice labels, "0" through "29". Each Setting below receives its own copy through
        // toMutableList.
        val gwList = ArrayList<String>()
        for (i in 0..29) {
            gwList.add(i.toString())
        }

        // The newer format uses one-letter key stems, so slot 5 yields "M05", "N05" and "Z05"
        // instead of "MAC05", "NAME05" and "ZONE05". Only the BT layouts use these stems; the RS
        // layout with RelCloud always writes "ZONE".
        val macLink = if (isNewGatewayFormat) "M" else "MAC"
        val nameLink = if (isNewGatewayFormat) "N" else "NAME"
        val zoneLink = if (isNewGatewayFormat) "Z" else "ZONE"

        for (i in 0..29) {
            gtGroup.clear()

            // Pads the slot number to two digits: slot 7 gives "07" and slot 12 stays "12". Every
            // key belonging to a slot therefore ends in the same two characters.
            val suffix = if (i.toString().length == 1) "0$i" else i.toString()
            // The slot's number setting starts with its own slot index as both default and value,
            // so slot 3 offers all thirty labels with "3" preselected.
            gtGroup.add(Setting(
                "GW" + suffix,
                "Задать номер устройства",
                SettingType.Choice).apply {
                    choiceList = gwList.toMutableList()
                    min = 0f
                    max = 29f
                    default = i.toString()
                    value = i.toString()
                    width = 160.dp
                }
            )

            // The branches are tried in order and the first match wins. A gateway with BT,
            // RelCloud and RS_485 gets the BT-plus-RelCloud layout. The last branch is reached
            // only with BT and RS_485 and no RelCloud.
            if (pidMap["RS_485"]!! && !pidMap["RelCloud"]!! && !pidMap["BT"]!!) {
                gtGroup.add(Setting(
                    "ID" + suffix,
                    "Slave ID(0-не опраш.)",
                    SettingType.Integer).apply {
                        min = 0f
                        max = 255f
                        default = "0"
                    }
                )
                gtGroup.add(Setting(
                    "S" + suffix,
                    "Спецификация устройства",
                    SettingType.Choice).apply {
                        min = 0f
                        max = 2f
                        choiceList = arrayListOf("0", "1", "2")
                        default = "0"
                    }
                )
            }
            else if (pidMap["RS_485"]!! && pidMap["RelCloud"]!! && !pidMap["BT"]!!) {
                gtGroup.add(Setting(
                    "ID" + suffix,
                    "Slave ID(0-не опраш.)",
                    SettingType.Integer).apply {
                        min = 0f
                        max = 255f
                        default = "0"
                    }
                )
                gtGroup.add(Setting(
                    "ZONE" + suffix,
                    "Номер зоны для Relsibcloud",
                    SettingType.Integer).apply {
                        min = 0f
                        max = 65535f
                        default = "0"
                    }
                )
                // The range 17..24 spans eight values, matching the eight choice labels.
                gtGroup.add(Setting(
                    "DEV" + suffix,
                    "Тип прибора для Relsibcloud",
                    SettingType.Choice).apply {
                        min = 17f
                        max = 24f
                        default = "20"
                        choiceList = arrayListOf("IVIT-M", "DVT-03", "ECo-M-RHT-RS", "E\u0421o-M-RHTC-RS",
                                                 "PAS-01-T", "PAS-01-I", "PAS-01-mV", "PAS-01-V")
                    }
                )
            }
            else if (pidMap["BT"]!! && pidMap["RelCloud"]!!) {
                // Unlike the other keys in the slot, the QR button's key carries no slot suffix,
                // so it is the same in all thirty groups.
                gtGroup.add(Setting(
                    "BUTTON",
                    "Сканировать QR-CODE",
                    SettingType.Button).apply { action = ActionType.QrMacAddress }
                )
                gtGroup.add(Setting(
                    macLink + suffix,
                    "Mac-адрес устр-ва(0-не опр)",
                    SettingType.String).apply {
                    min = 0f
                    max = 12f
                    width = 120.dp
                    default = ""
                }

                )
                gtGroup.add(Setting(
                    nameLink + suffix,
                    "Наименование прибора",
                    SettingType.String).apply {
                    min = 0f
                    max = 21f
                    width = 120.dp
                }
                )
                gtGroup.add(Setting(
                    zoneLink + suffix,
                    "Номер зоны для Relsibcloud",
                    SettingType.Integer).apply {
                    min = 0f
                    max = 65535f
                    default = "0"
                }
                )
                gtGroup.add(Setting(
                    "Q" + suffix,
                    "Производить коннект",
                    SettingType.Boolean).apply { default = "0" }
                )
            }
            else if (pidMap["BT"]!! && pidMap["RS_485"]!!) {
                gtGroup.add(Setting(
                    "BUTTON",
                    "Сканировать QR-CODE",
                    SettingType.Button).apply { action = ActionType.QrMacAddress }
                )
                gtGroup.add(Setting(
                    macLink + suffix,
                    "Mac-адрес устр-ва(0-не опр)",
                    SettingType.String).apply {
                    min = 0f
                    max = 12f
                    width = 120.dp
                    default = ""
                }
                )
                gtGroup.add(Setting(
                    nameLink + suffix,
                    "Наименование прибора",
                    SettingType.String).apply {
                    min = 0f
                    max = 21f
                    default = ""
                    width = 120.dp
                }
                )
                gtGroup.add(Setting(
                    "Q" + suffix,
                    "Производить коннект",
                    SettingType.Boolean).apply { default = "0" }
                )
            }

            // Each group gets a copy of gtGroup taken before the next pass clears it, plus a fresh
            // GW head choice with its own copy of the slot labels.
            val group = SettingGroup("Добавить устройство", gtGroup.toMutableList())
            group.headSetting = Setting("GW", "Опрос устройства", SettingType.Choice).apply {
                choiceList = gwList.toMutableList()
                min = 0f
                max = 29f
            }
            gtElementList.add(group)
        }
    }

    /**
     * Appends the time-sync entries to cmdList without wrapping them, so the caller decides which
     * group they join. Only a gateway also gets NTP_SYNCPERIOD, so other devices receive the host
     * and two time-zone entries.
     */
    fun addTimeSync() {
        cmdList.add(Setting(
            "NTP_HOST",
            "Доменное имя сервера времени",
            SettingType.String).apply {
            min = 0f
            max = 31f
            regex = Regex("[^\\\\,\"]*")
            default = "pool.ntp.org"
        }
        )
        cmdList.add(Setting(
            "NTP_TZHOUR",
            "Врем. зона от UTC, часы",
            SettingType.Integer).apply {
            // The hour offset spans -12..12, so unlike most ranges here, negative values are
            // allowed.
            min = -12f
            max = 12f
            default = "7"
        }
        )
        cmdList.add(Setting(
            "NTP_TZMIN",
            "Врем. зона от UTC, минуты",
            SettingType.Integer).apply {
            min = 0f
            max = 59f
            default = "0"
        }
        )
        if (GATEWAY) {
            cmdList.add(Setting(
                "NTP_SYNCPERIOD",
                "Период синхронизации, минуты",
                SettingType.Integer).apply {
                min = 0f
                max = 1440f
                default = "60"
                trueMin = 5f
            }
            )
        }
    }

    /**
     * Adds a Wi-Fi header, the network name and password, and a second header, then calls
     * addTimeSync. The time entries therefore follow the Wi-Fi ones in the same cmdList, and
     * nothing here wraps them into a group.
     */
    fun addWiFiGroup() {
        cmdList.add(Setting(
            "WIFI_CONN",
            "Настройки подключения Wi-Fi",
            SettingType.Header)
        )
        cmdList.add(Setting(
            "WIFI_SSID",
            "Название сети Wi-Fi",
            SettingType.String).apply {
            min = 0f
            max = 31f
            regex = Regex("[^\\\\,\"]*")
            default = ""
        }
        )
        cmdList.add(Setting(
            "WIFI_PASSWORD",
            "Пароль сети Wi-Fi",
            SettingType.String).apply {
            min = 0f
            max = 31f
            regex = Regex("[^\\\\,\"]*")
            default = ""
        }
        )
        cmdList.add(Setting(
            "WIFI_TIME",
            "Настройки синх. времени",
            SettingType.Header))
        addTimeSync()
    }

    /**
     * Appends the MQTT client entries to cmdList. The section header is added only for a
     * non-gateway without LTE; for gateways, createInterfaceGateway supplies the group title.
     */
    fun addMqttGroup() {
        run {
            if (!GATEWAY) {
                if (!pidMap["LTE"]!!) {
                    cmdList.add(Setting(
                        "MQTT",
                        "Настройки MQTT-клиента",
                        SettingType.Header)
                    )
                }
            }
        }
        cmdList.add(Setting(
            "MQTT_USER",
            "Имя пользователя",
            SettingType.String).apply {
            min = 0f
            max = 63f
            regex = Regex("[^\\\\,\"]*")
            default = "user"
        }
        )
        cmdList.add(Setting(
            "MQTT_PWD",
            "Пароль",
            SettingType.String).apply {
            min = 0f
            max = 63f
            regex = Regex("[^\\\\,\"]*")
            default = "passwordhere"
        }
        )
        // parsePid sets MQTT only together with GATEWAY, so after parsing, this adds the publish
        // period for gateways.
        if (GATEWAY || MQTT) {
            cmdList.add(Setting(
                "MQTT_PUBPERIOD",
                "Период публикации списка, мин",
                SettingType.Integer).apply {
                min = 0f
                max = 1440f
                regex = Regex("[^\\\\,\"]*")
                default = "1"
                trueMin = 1f
            }
            )
        }
        // Two choice labels for the range 0..1, starting at 0.
        cmdList.add(Setting(
            "MQTT_QOS",
            "Качество предоставления сервиса",
            SettingType.Choice).apply {
            min = 0f
            max = 1f
            choiceList = arrayListOf("QoS=0", "QoS =1")
            default = "0"
        }
        )
        // The default of 15 equals trueMin, while min stays at 0.
        cmdList.add(Setting(
            "MQTT_KEEPALIVE",
            "Время удерж. соед. сервером, сек",
            SettingType.Integer).apply {
            min = 0f
            max = 7200f
            default = "15"
            trueMin = 15f
        }
        )
        // An MQTT gateway takes the MQTT_HOST below instead, so the key is added once.
        if (GATEWAY && !MQTT) {
            cmdList.add(Setting(
                "MQTT_HOST",
                "IP-адрес брокера",
                SettingType.String).apply {
                min = 0f
                max = 31f
                regex = Regex("[^\\\\,\"]*")
                default = "mqtt.by"
                max = 31f
            }
            )
        }
        // A device with neither GATEWAY nor MQTT set fails both checks and gets no MQTT_HOST
        // entry.
        if (MQTT) {
            cmdList.add(Setting(
                "MQTT_HOST",
                "IP-адрес брокера",
                SettingType.String).apply {
                min = 0f
                max = 31f
                regex = Regex("[^\\\\,\"]*")
                default = "relsibcloud.com"
                max = 31f
            }
            )
        }
        cmdList.add(Setting(
            "MQTT_PORT",
            "Номер порта для подкл. к серверу",
            SettingType.Integer).apply {
            min = 0f
            max = 9999f
            default = "1883"
        }
        )
        cmdList.add(Setting(
            "MQTT_CLIENTID",
            "Идентификатор клиента",
            SettingType.String).apply {
            min = 0f
            max = 63f
            regex = Regex("[^\\\\,\"]*")
            default = "gateway"
            max = 63f
        }
        )
        cmdList.add(Setting(
            "MQTT_TOPIC",
            "Тема для публикации",
            SettingType.String).apply {
            min = 0f
            max = 127f
            regex = Regex("[^\\\\,\"]*")
            default = "0"
            default = "/user/data"
            max = 63f
        }
        )
        cmdList.add(Setting(
            "MQTT_ERRORSCRIPT",
            "Сцен. при ошибке запр.",
            SettingType.Choice).apply {
            choiceList = arrayListOf("сообщ. вместо макроса", "не публиковать")
            default = "0"
        }
        )
        cmdList.add(Setting(
            "MQTT_ADDID",
            "Добавлять адрес прибора к топику",
            SettingType.Boolean).apply { default = "0" }
        )
        // Only non-gateway devices receive the free-text publish content entry.
        if (!GATEWAY) {
            cmdList.add(Setting(
                "MQTT_CONTENT",
                "Содержимое для публикации",
                SettingType.String).apply {
                min = 0f
                max = 127f
                default = ""
            }
            )
        }
    }

    /**
     * Follows the same pattern as addMqttGroup. The header is added only for a non-gateway without
     * LTE, followed by the QR button, login, password and object name. The last entry is a zone
     * number for a non-gateway device or a publish period for a gateway.
     */
    fun addRelsibGroup() {
        run {
            if (!GATEWAY) {
                if (!pidMap["LTE"]!!) {
                    cmdList.add(Setting(
                        "RELSIB",
                        "Настройки подкл. к облаку Relsib",
                        SettingType.Header)
                    )
                }
            }
        }
        cmdList.add(Setting(
            "BUTTON",
            "Сканировать QR-CODE",
            SettingType.Button).apply { action = ActionType.QrCloud }
        )
        cmdList.add(Setting(
            "RELSIBCLOUD_LOGIN",
            "Логин",
            SettingType.String).apply {
            min = 0f
            max = 63f
            regex = Regex("[^\\\\,\"]*")
            default = "user"
            width = 140.dp
        }
        )
        cmdList.add(Setting(
            "RELSIBCLOUD_PWD",
            "Пароль",
            SettingType.String).apply {
            min = 0f
            max = 63f
            regex = Regex("[^\\\\,\"]*")
            default = "passwordl"
            width = 140.dp
        }
        )
        cmdList.add(Setting(
            "RELSIBCLOUD_DESC",
            "Наименование объекта",
            SettingType.String).apply {
            min = 0f
            max = 63f
            regex = Regex("[^\\\\,\"]*")
            default = " "
        }
        )
        if (!GATEWAY) {
            cmdList.add(Setting(
                "RELSIBCLOUD_ZONE",
                "Номер зоны",
                SettingType.Integer).apply {
                min = 0f
                max = 65535f
                default = "0"
            }
            )
        } else {
            cmdList.add(Setting(
                "RELSIBCLOUD_PUBPERIOD",
                "Период публикации, минуты",
                SettingType.Integer).apply {
                min = 0f
                max = 1440f
                default = "1"
                trueMin = 1f
            }
            )
        }
    }

    fun addRS485Group(list: List<Setting>) {
        // Which Modbus entries are added depends on the family. A non-gateway gets SLAVEID and
        // ANSTIME 1..10, and a gateway with BT and RS_485 gets the same pair. A gateway with
        // RS_485 but no BT gets ANSTIME alone, with range 0..300 and default 50. Baud rate, parity
        // and stop bits follow in every case.
        var baudrate: Setting
        var parity: Setting
        var stopBits: Setting
        run {
            if (!GATEWAY) {
                cmdList.add(Setting(
                    "SLAVEID",
                    "Адрес прибора в сети",
                    SettingType.Integer).apply {
                    min = 1f
                    max = 247f
                    default = "247"
                }
                )
                cmdList.add(Setting(
                    "ANSTIME",
                    "Время ответа на Modbus-запрос, мс*10",
                    SettingType.Integer).apply {
                    min = 1f
                    max = 10f
                    default = "1"
                }
                )
            }
        }
        run {
            if (GATEWAY) {
                if (pidMap["BT"]!!) {
                    if (pidMap["RS_485"]!!) {
                        cmdList.add(Setting(
                            "SLAVEID",
                            "Адрес прибора в сети",
                            SettingType.Integer).apply {
                            min = 1f
                            max = 247f
                            default = "247"
                        }
                        )
                        cmdList.add(Setting(
                            "ANSTIME",
                            "Время ответа на Modbus-запрос, мс*10",
                            SettingType.Integer).apply {
                            min = 1f
                            max = 10f
                            default = "1"
                        }
                        )
                    }
                }
            }
        }
        run {
            if (GATEWAY) {
                if (!pidMap["BT"]!!) {
                    if (pidMap["RS_485"]!!) {
                        cmdList.add(Setting(
                            "ANSTIME",
                            "Время ответа на Modbus-запрос, мс*10",
                            SettingType.Integer).apply {
                            min = 0f
                            max = 300f
                            default = "50"
                            trueMin = 50f
                        }
                        )
                    }
                }
            }
        }
        // DWT_IVIT devices get seven rates starting at 2400, others five starting at 9600. In both
        // cases max − min + 1 equals the number of labels (7 − 1 + 1 = 7, 7 − 3 + 1 = 5), and both
        // default to 7, the top of the range.
        run {
            if (DWT_IVIT) {
                baudrate = Setting(
                    "BAUDRATE",
                    "Скорость послед. порта",
                    SettingType.Choice).apply {
                    min = 1f
                    max = 7f
                    choiceList = arrayListOf("2400", "4800", "9600", "19200", "38400", "57600", "115200")
                    default = "7"
                }
                cmdList.add(baudrate)
            } else {
                baudrate = Setting(
                    "BAUDRATE",
                    "Скорость послед. порта",
                    SettingType.Choice).apply {
                    min = 3f
                    max = 7f
                    choiceList = arrayListOf("9600", "19200", "38400", "57600", "115200")
                    default = "7"
                }
                cmdList.add(baudrate)
            }
        }
        // Parity and stop bits are the same for every device. Parity has three labels for 0..2,
        // and stop bits four labels for 0..3.
        parity = Setting(
            "PARITY",
            "Бит чётности послед. порта",
            SettingType.Choice).apply {
            min = 0f
            max = 2f
            choiceList = arrayListOf("Нет", "Четный", "Нечетный")
            default = "0"
        }
        cmdList.add(parity)
        stopBits = Setting(
            "STOPBITS",
            "Стоп-биты послед. порта",
            SettingType.Choice).apply {
            min = 0f
            max = 3f
            choiceList = arrayListOf("1.0", "0.5", "2.0", "1.5")
            default = "0"
        }
        cmdList.add(stopBits)
    }

    /**
     * The ping header is added only with WiFi, so on the LTE-only path the ping entries arrive
     * without their own header. The caller wraps them into a group.
     */
    fun addPingGroup() {
        run { if (pidMap["WiFi"]!!) {
                cmdList.add(
                    Setting(
                        "PING",
                        "Настройки ping-запросов",
                        SettingType.Header
                    )
                )
            }
        }
        cmdList.add(Setting(
            "PING_IP",
            "IP-адрес для запросов",
            SettingType.IP).apply {
            max = 15f
            default = "8.8.8.8"
        }
        )
        cmdList.add(Setting(
            "PING_NUM",
            "Количество запросов ",
            SettingType.Integer).apply {
            min = 1f
            max = 10f
            default = "1"
        }
        )
    }

    /**
     * Appends IMEI and ICCID as settings to cmdList. They share names with infoList rows but are
     * separate Setting objects.
     */
    fun addLTEGroup() {
        cmdList.add(Setting("IMEI", "IMEI", SettingType.String))
        cmdList.add(Setting("ICCID", "ICCID", SettingType.String))
    }

    /**
     * DHCP defaults to off for DWT_IVIT and on for every other device. The four address entries
     * use the IP setting type, each with a max of 15.
     */
    fun addEthernetGroup(list: List<Setting>) {
        cmdList.add(Setting(
            "DHCP_MODE",
            "Режим автополучения настроек",
            SettingType.Boolean).apply {
            default = if (DWT_IVIT) "0" else "1"
        }
        )
        cmdList.add(Setting(
            "TCPIP_HOST",
            "Сетевой IP-адрес",
            SettingType.IP).apply {
            max = 15f
            default = "192.168.0.254"
        }
        )
        cmdList.add(Setting(
            "TCPIP_NETMASK",
            "Маска подсети",
            SettingType.IP).apply {
            max = 15f
            default = "255.255.255.0"
        }
        )
        cmdList.add(Setting(
            "TCPIP_GATEWAY",
            "Адрес шлюза сети",
            SettingType.IP).apply {
            max = 15f
            default = "192.168.0.1"
        }
        )
        cmdList.add(Setting(
            "TCPIP_DNS",
            "Адрес DNS-сервера",
            SettingType.IP).apply {
            max = 15f
            default = "192.168.0.1"
        }
        )
        cmdList.add(Setting(
            "MODBUSTCPIP_KEEPALIVE",
            "Время удержания соед. сервером",
            SettingType.Integer).apply {
            min = 0f
            max = 7200f
            default = "60"
            trueMin = 5f
        }
        )
    }

    /**
     * Unlike the other helpers, this writes to the list passed in rather than to cmdList.
     * createInterfaceEco passes cmdList, so the CO2 limits join the alarm group.
     */
    fun addCo2Group(list: MutableList<Setting>) {
        list.add(Setting(
            "CO2",
            "Уровень CO2",
            SettingType.Header)
        )
        list.add(Setting(
            "CO2UP",
            "Верхний порог, ppm",
            SettingType.Float).apply {
            min = 0f
            max = 10000f
            default = "8000"

        }
        )
        list.add(Setting(
            "CO2TIMEUP",
            "Время до включения, мин",
            SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        }
        )
        list.add(Setting(
            "CO2DOWN",
            "Нижний порог, ppm",
            SettingType.Float).apply {
            min = 0f
            max = 10000f
            default = "1500"
        }
        )
        list.add(Setting(
            "CO2TIMEDOWN",
            "Время до включения, мин",
            SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        }
        )
    }

    /**
     * Blanks the value of every row currently in the three status lists. While co2Info is removed
     * from infoList, this loop does not reach it and it keeps its last value.
     */
    fun clearStats() {
        for (setting in infoList) {
            setting.value = ""
        }
        for (setting in wifiStatusList) {
            setting.value = ""
        }
        for (setting in cloudStatusList) {
            setting.value = ""
        }
    }

    //создание списков групп
    fun createInterface() {
        // The dispatch reads the ECO and DWT_GROUP bits directly but takes the gateway case from
        // GATEWAY, so parsePid must have run first. When no case matches, groupList and cmdList
        // are left as they were.
        if (pidMap["ECO"]!! && !pidMap["DWT_GROUP"]!!) {
            createInterfaceEco()
        }
        else if (pidMap["ECO"]!! && pidMap["DWT_GROUP"]!!) {
            createInterfaceDwtIvit()
        }
        else if (GATEWAY) {
            createInterfaceGateway()
        }
    }

    //создание списка для gateway
    fun createInterfaceGateway() {
        // Both lists are emptied so that a rebuild for another pid starts fresh. The two header
        // rows stay in cmdList until the first section is copied, so they land in whichever group
        // is built first: serial port with RS_485, otherwise TCP/IP, time sync or BT. If none of
        // those bits is set, they remain in cmdList.
        cmdList.clear()
        groupList.clear()
        cmdList.add(Setting("SERIAL_NUM", "", SettingType.Header))
        cmdList.add(Setting("MAINFW_VERSION", "", SettingType.Header))

        if (pidMap["RS_485"]!!) {
            addRS485Group(cmdList)
            groupList.add(SettingGroup("Настройка послед. порта", cmdList.toMutableList()))
            cmdList.clear()
        }

        // With Ethernet, three groups follow: TCP/IP, time sync, and then either the cloud group
        // with RelCloud, or the MQTT group plus SpecUtil.addSpecifications without it.
        if (pidMap["Ethernet"]!!) {
            addEthernetGroup(cmdList)
            groupList.add(SettingGroup("Настройка TCP/IP", cmdList.toMutableList()))
            cmdList.clear()

            //Настройка команды синхронизация врем. (одинаковая с LTE)
            addTimeSync()
            groupList.add(SettingGroup("Настройка синхронизации времени", cmdList.toMutableList()))
            cmdList.clear()

            if (pidMap["RelCloud"]!!) {
                // настройки RelsibCloud
                addRelsibGroup()
                groupList.add(SettingGroup("Настройка подключения к облаку Relsibcloud", cmdList.toMutableList()))
                cmdList.clear()
            } else {
                //Настройка команд mqtt/
                addMqttGroup()
                groupList.add(SettingGroup("Настройка MQTT-клиента", cmdList.toMutableList()))
                cmdList.clear()

                // Спецификация для gate
                SpecUtil.addSpecifications()
            }
        }

        // LTE builds its own time-sync group, so a gateway with both Ethernet and LTE receives two
        // groups under the same title. The cloud group follows only with RelCloud; on this path no
        // MQTT group is built.
        if (pidMap["LTE"]!!) {
            // синхронизация врем. (совпадает с WIFI)
            addTimeSync()
            groupList.add(SettingGroup("Настройка синхронизации времени", cmdList.toMutableList()))
            cmdList.clear()

            if (pidMap["RelCloud"]!!) {
                // настройки RelsibCloud
                addRelsibGroup()
                groupList.add(SettingGroup("Настройка подключения к облаку Relsibcloud", cmdList.toMutableList()))
                cmdList.clear()
            }
        }

        // The BT section holds only the sensor timeout entry added by addBtTimeout.
        if (pidMap["BT"]!!) {
            // настройки BT
            addBtTimeout()
            groupList.add(SettingGroup("Настройки BT", cmdList.toMutableList()))
            cmdList.clear()
        }

        // добавление устройств для шлюза
        addGateWayRsElements()

        // Builds the final "add device" group with no items, only a GW head choice spanning the
        // same thirty slots. It is appended last to groupList, separate from the per-slot groups
        // that addGateWayRsElements put in gtElementList.
        val gwList = ArrayList<String>()
        for (j in 0..29) {
            gwList.add(j.toString())
        }

        val addGateElem = SettingGroup("Добавить устройство", ArrayList())
        val gwElem = Setting(
            "GW",
            "Опрос устройства №",
            SettingType.Choice)
        gwElem.choiceList = gwList.toMutableList()
        gwElem.min = 0f
        gwElem.max = 29f

        addGateElem.headSetting = gwElem
        groupList.add(addGateElem)
    }

    //создание списка для IVIT
    fun createInterfaceDwtIvit() {
        // Follows the same pattern as the gateway builder but with a FW_VERSION header and only
        // the serial-port and TCP/IP groups. The headers join the first group built, or stay in
        // cmdList when neither RS_485 nor Ethernet is set.
        cmdList.clear()
        groupList.clear()
        cmdList.add(Setting("SERIAL_NUM", "", SettingType.Header))
        cmdList.add(Setting("FW_VERSION", "", SettingType.Header))

        if (pidMap["RS_485"]!!) {
            addRS485Group(cmdList)
            groupList.add(SettingGroup("Настройка послед. порта", cmdList.toMutableList()))
            cmdList.clear()
        }

        if (pidMap["Ethernet"]!!) {
            addEthernetGroup(cmdList)
            groupList.add(SettingGroup("Настройка TCP/IP", cmdList.toMutableList()))
            cmdList.clear()
        }
    }

    //создание списка для ECO
    fun createInterfaceEco() {
        // The groups come in a fixed order: general settings, an optional serial-port group, an
        // optional network group, then the alarm limits.
        cmdList.clear()
        groupList.clear()

        // Убираем CO2 info при отсутствии модуля
        if (!pidMap["CO2"]!!) {
            infoList.removeAll { it.name == "CO2" }
        } else if (co2Info !in infoList) {
            // A device with the module gets the row back in its place from init, after ICCID.
            infoList.add(4, co2Info)
        }

        // Добавим общие параметры
        cmdList.add(Setting(
            "DEVNAME",
            "Наимен. объекта",
            SettingType.String).apply {
                min = 0f
                max = 63f
                width = 125.dp
                default = ""
            }
        )
        cmdList.add(Setting(
            "LOCNAME",
            "Наимен. зоны контроля",
            SettingType.String).apply {
                min = 0f
                max = 63f
                width = 125.dp
                default = ""
            }
        )
        // The archive period accepts 1..60 minutes and starts at 1.
        cmdList.add(Setting(
            "PERIOD",
            "Период записи в архив, мин",
            SettingType.Integer).apply {
                min = 1f
                max = 60f
                default = "1"
            }
        )
        // EXT_SENSOR adds the sensor position choice and CO2 adds auto-calibration. Both go into
        // the general group, which is copied right after.
        if (pidMap["EXT_SENSOR"]!!) {
            cmdList.add(Setting(
                "SENSOR",
                "Положение сенсора",
                SettingType.Choice).apply {
                    min = 1f
                    max = 2f
                    choiceList = arrayListOf("Выносной", "встроенный")
                    default = "2"
                }
            )
        }
        if (pidMap["CO2"]!!) {
            cmdList.add(Setting(
                "ASC",
                "Авто-калибровка по \u0421O2",
                SettingType.Boolean).apply { default = "0" }
            )
        }
        groupList.add(SettingGroup("Общие настройки", cmdList.toMutableList()))
        cmdList.clear()

        // Сетевые параметры
        if (pidMap["RS_485"]!!) {
            addRS485Group(cmdList)
            groupList.add(SettingGroup("Настройка сетевых параметров", cmdList.toMutableList()))
            cmdList.clear()
        }
        // The Wi-Fi and ping entries are not wrapped here. They stay in cmdList and become part of
        // the next group built, whether that is the LTE ping group or the network group.
        if (pidMap["WiFi"]!!) {
            addWiFiGroup()
        }
        if (pidMap["WiFi"]!!) {
            addPingGroup()
        }
        // On the LTE path, IMEI, ICCID and the ping entries become one group, then time sync
        // becomes another, leaving cmdList empty before the cloud or MQTT entries. With both WiFi
        // and LTE, the Wi-Fi, time and first ping entries already sit in cmdList, so they join
        // that ping group, followed by a second set of ping entries.
        if (pidMap["LTE"]!!) {
            addLTEGroup()
            addPingGroup()
            groupList.add(SettingGroup("Настройки ping-запросов", cmdList.toMutableList()))
            cmdList.clear()
            addTimeSync()
            groupList.add(SettingGroup("Настройка синхронизации времени", cmdList.toMutableList()))
            cmdList.clear()
        }
        // Any network bit opens this group. Without LTE, the title is "Настройка Wi-Fi" whatever
        // the transport, so an Ethernet-only device gets that title too. With LTE, the title names
        // the cloud or the MQTT client. Example: WiFi and RelCloud without LTE give one group
        // holding the Wi-Fi, time-sync, ping and cloud entries.
        if (pidMap["WiFi"]!!|| pidMap["Ethernet"]!!|| pidMap["LTE"]!!) {
            if (pidMap["RelCloud"]!!) {
                addRelsibGroup()
            } else {
                addMqttGroup()
            }

            groupList.add(SettingGroup(when {
                !pidMap["LTE"]!! -> "Настройка Wi-Fi"
                pidMap["RelCloud"]!! -> "Настройка подкл. к облаку Relsib"
                else -> "Настройки MQTT-клинта"
            }, cmdList.toMutableList()))
            cmdList.clear()
        }

        // Звуковая сигнализация
        if (pidMap["Display"]!!) {
            // SPEAKER is added only with Display and defaults on. The temperature and humidity
            // limits below are added for every ECO device.
            cmdList.add(
                Setting(
                "SPEAKER",
                "Звуковая сигнализация",
                SettingType.Boolean).apply { default = "1" }
            )
        }

        // Границы сигнализации
        cmdList.add(Setting("TEMP", "Температура", SettingType.Header))
        // Temperature limits span -40..70, with defaults of 24 for the upper limit and 18 for the
        // lower one. Each limit is paired with a delay of 0..120 minutes.
        cmdList.add(Setting(
            "TUP",
            "Верхний порог, °C",
            SettingType.Float).apply {
            min = -40f
            max = 70f
            default = "24"
        }
        )
        cmdList.add(Setting(
            "TTIMEUP",
            "Время до включения, мин",
            SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        }
        )
        cmdList.add(Setting(
            "TDOWN",
            "Нижний порог, °C",
            SettingType.Float).apply {
            min = -40f
            max = 70f
            default = "18"
        }
        )
        cmdList.add(Setting(
            "TTIMEDOWN",
            "Время до включения, мин",
            SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        }
        )
        cmdList.add(Setting("RH", "Отн. влажность", SettingType.Header))
        // Humidity limits span 0..100, with defaults of 60 for the upper limit and 30 for the
        // lower one, each again paired with a 0..120 minute delay.
        cmdList.add(Setting(
            "RHUP",
            "Верхний порог, %",
            SettingType.Float).apply {
            min = 0f
            max = 100f
            default = "60"
        }
        )
        cmdList.add(Setting(
            "RHTIMEUP",
            "Время до включения, мин",
            SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        }
        )
        cmdList.add(Setting(
            "RHDOWN",
            "Нижний порог, %",
            SettingType.Float).apply {
            min = 0f
            max = 100f
            default = "30"
        }
        )
        cmdList.add(Setting(
            "RHTIMEDOWN",
            "Время до включения, мин",
            SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        }
        )

        // Границы сигнализации CO2 при модуле устройства
        if (pidMap["CO2"]!!) {
            // The CO2 limits go last and only with the module. addCo2Group appends its own CO2
            // header and four entries to cmdList.
            addCo2Group(cmdList)
        }
        // Wraps the speaker, temperature, humidity and optional CO2 entries into the final alarm
        // group and clears cmdList, leaving it empty after the build.
        groupList.add(SettingGroup("Настройка сигнализации", cmdList.toMutableList()))
        cmdList.clear()
    }
}
