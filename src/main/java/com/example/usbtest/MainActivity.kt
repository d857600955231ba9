/*
 * Shows and edits the settings of an instrument attached as USB storage. onCreate finds the
 * device, reads its settings file and, when that succeeds, parses it into DeviceUtil and builds
 * the settings screen; otherwise it shows a help screen. The USB receiver's isGranted LiveData
 * repeats the same find, read, parse and show sequence once access is granted, or returns to the
 * help screen. Two QR scanners write cloud credentials or one sensor's name, serial and MAC into
 * DeviceUtil's shared settings lists and then rebuild the screen. The top-bar dialogs show device
 * information or write a chosen command back through usbServiceImpl.
 */
package com.example.usbtest

import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.Ref
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.example.usbtest.model.ActionType
import com.example.usbtest.model.Setting
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.SpecUtil
import com.github.mjdev.libaums.fs.FileSystemFactory
import com.relsib.eclerk_pharma.data.source.usb.UsbServiceImpl
import dagger.hilt.android.AndroidEntryPoint
import io.github.g00fy2.quickie.QRResult
import io.github.g00fy2.quickie.ScanQRCode
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import me.jahnen.libaums.javafs.JavaFsFileSystemCreator
import javax.inject.Inject
import kotlin.math.sqrt

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var usbReceiver: UsbBroadcastReceiver
    @Inject
    lateinit var usbServiceImpl: UsbServiceImpl
    /**
     * Assigned in onCreate because registerForActivityResult must be called before the activity
     * reaches STARTED. The input type is Nothing?, so launch always receives null.
     */
    lateinit var qrRequestCloud: ActivityResultLauncher<Nothing?>
    lateinit var qrRequestSensor: ActivityResultLauncher<Nothing?>
    /**
     * Filled with three actions in onCreate, just before the receiver is registered with it.
     */
    var filter: IntentFilter = IntentFilter()
    var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Works out the physical diagonal from pixel size and dpi on each axis. For example, 1200 x
     * 1920 px at 240 dpi gives 5 x 8 inches, so the diagonal is sqrt(89), about 9.43, which is
     * above 7.0 and counts as a tablet.
     */
    fun isTabletDevice(): Boolean {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val yInches = displayMetrics.heightPixels / displayMetrics.ydpi
        val xInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val diagonalInches = sqrt((xInches * xInches + yInches * yInches).toDouble())
        return diagonalInches > 7.0
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screens larger than 7 inches are locked to landscape.
        requestedOrientation = if(isTabletDevice()) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The file-system creator is registered before findDevice and readFile run, so it is in
        // place before the first read from the USB device.
        FileSystemFactory.registerFileSystem(JavaFsFileSystemCreator())

        // If a readable file is found at launch, the settings screen is shown at once. A null
        // result means no device, no permission or no file, and the help text is shown instead.
        usbServiceImpl.findDevice()
        val str = usbServiceImpl.readFile()

        if(str != null) {
            // The same order (createInterface, then parseFile, then setContent) is repeated in the
            // permission observer. Any change to this startup path should be mirrored there.
            DeviceUtil.createInterface()
            FileUtil.parseFile(str)
            setContent {
                CreateInterface()
            }
        } else {
            setContent {
                HelpText()
            }
        }

        filter.addAction("usb_permission")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Android 13 and newer accept an export flag when registering at run time.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending the custom "usb_permission" action,
        // while system USB attach and detach broadcasts are still delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }

        // The observer is tied to this activity's lifecycle, so it only runs while the activity is
        // at least started. Each change of isGranted either rebuilds the settings screen or shows
        // the help text again.
        usbReceiver.isGranted.observe(
            this,
            Observer { granted: Boolean ->
                if (granted) {
                    // lifecycleScope runs on the main dispatcher, so setContent inside the
                    // coroutine is called on the UI thread. If readFile returns null after a
                    // grant, the screen is left as it was.
                    lifecycleScope.launch()
                    {
                        usbServiceImpl.findDevice()
                        val lines = usbServiceImpl.readFile()
                        if (lines != null) {
                            DeviceUtil.createInterface()
                            FileUtil.parseFile(lines)
                            setContent { CreateInterface() }
                        }
                    }
                } else {
                    setContent { HelpText() }
                }
            },
        )

        qrRequestCloud = registerForActivityResult(
            ScanQRCode()
        ) { result: QRResult ->
            if (result is QRResult.QRSuccess) {
                // The cloud QR text must split on ":" into exactly four parts, and the first part
                // must contain "relsibcloud". For "relsibcloud:x:user:pass" the login becomes
                // "user" and the password "pass"; the second part is not used.
                val qrcode = result.content.rawValue?.split(":")
                if (qrcode!!.size == 4 && qrcode[0].contains("relsibcloud")) {
                    // Searches the settings of every group and sets only the first one with that
                    // name. If no setting has the name, the safe call leaves everything unchanged.
                    DeviceUtil.groupList.flatMap { it.list }
                        .firstOrNull { it.name == "RELSIBCLOUD_LOGIN" }?.value = qrcode[2]
                    DeviceUtil.groupList.flatMap { it.list }
                        .firstOrNull { it.name == "RELSIBCLOUD_PWD" }?.value = qrcode[3]
                    // Calling setContent again rebuilds the screen so that the new login and
                    // password values are displayed.
                    setContent { CreateInterface() }
                }
            } else if (result is QRResult.QRMissingPermission) {
                Toast.makeText(this@MainActivity, "Не приняты разрешения", Toast.LENGTH_SHORT)
                    .show()
            } else if (result is QRResult.QRError) {
                Toast.makeText(this@MainActivity, "Ошибка", Toast.LENGTH_SHORT).show()
            } else if (result is QRResult.QRUserCanceled) {
                Toast.makeText(this@MainActivity, "Отмена", Toast.LENGTH_SHORT).show()
            }
        }

        // The sensor QR text is read line by line. Blank lines are dropped after trimming, and a
        // missing raw value gives an empty list, which then fails the size check below.
        qrRequestSensor = registerForActivityResult(
            ScanQRCode()
        ) { result: QRResult ->
            when (result) {
                is QRResult.QRSuccess -> {
                    // Считываем текст
                    // Разделитель — \n
                    val qrList = result.content.rawValue?.lines()?.map { it.trim() } // Убираем пробелы
                        ?.filter { it.isNotEmpty() } ?: listOf()

                    println("QR code elements: $qrList (Size: ${qrList.size})")

                    // Accepts a code only if it has at least four lines, the first line contains
                    // "relsib" in any case, and the fourth line has exactly 12 characters once
                    // colons are removed. Any lines after the fourth are ignored.
                    if (qrList.size >= 4 && qrList[0].contains(
                            "relsib",
                            ignoreCase = true
                        ) && qrList[3].replace(":", "").length == 12
                    ) {
                        // The element currently selected in DeviceUtil is updated. Its index is
                        // padded to two digits to build setting names: index 3 gives "03", so with
                        // the new gateway format the fields are "N03", "SERIAL03" and "M03", and
                        // otherwise "NAME03", "SERIAL03" and "MAC03".
                        val index = DeviceUtil.elem.value
                        val elem =
                            if (index < 10) "0$index" else index.toString()
                        val device =DeviceUtil.gtElementList[index]

                        val mac = if(DeviceUtil.isNewGatewayFormat) "M" else "MAC"
                        val name = if(DeviceUtil.isNewGatewayFormat) "N" else "NAME"

                        device.list.firstOrNull { it.name == "$name$elem" }?.value = qrList[1]
                        device.list.firstOrNull { it.name == "SERIAL$elem" }?.value = qrList[2]
                        // The MAC is stored without colons, so "AA:BB:CC:DD:EE:FF" is saved as
                        // "AABBCCDDEEFF". This is the same 12-character form that the format check
                        // above tests.
                        device.list.firstOrNull { it.name == "$mac$elem" }?.value =
                            qrList[3].replace(":", "")

                        println("Device updated from QR: ${qrList[1]}, MAC: ${qrList[3]}")
                        setContent { CreateInterface() }
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            "Ошибка считывания: неверный формат QR",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                is QRResult.QRMissingPermission -> {
                    Toast.makeText(this@MainActivity, "Нет разрешений", Toast.LENGTH_SHORT).show()
                }

                is QRResult.QRError -> {
                    Toast.makeText(this@MainActivity, "Ошибка сканирования", Toast.LENGTH_SHORT)
                        .show()
                }

                is QRResult.QRUserCanceled -> {
                    Toast.makeText(this@MainActivity, "Отмена", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        // Registered in onCreate, so each activity instance releases its own registration.
        unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    /**
     * A general dialog wrapper. OK calls onConfirmation, while tapping outside the dialog or
     * pressing the optional cancel button calls onDismissRequest. The cancel button appears only
     * when cancelBtn is true.
     */
    @Composable
    fun AlertDialogExample(
        onDismissRequest: () -> Unit,
        onConfirmation: () -> Unit,
        dialogTitle: String,
        content: @Composable() () -> Unit,
        icon: ImageVector,
        cancelBtn: Boolean
    ) {
        AlertDialog(
            icon = {
                Icon(icon, null)
            },
            title = {
                Text(text = dialogTitle)
            },
            text = content,
            onDismissRequest = { onDismissRequest() },
            confirmButton = {
                TextButton(onClick = { onConfirmation() }) {
                    Text("OK")
                }
            },
            dismissButton = {
                if (cancelBtn) {
                    TextButton(onClick = { onDismissRequest() }) {
                        Text("Отмена")
                    }
                }
            }
        )
    }

    /**
     * Treats the Int as dp and converts it to sp using the current density and font scale. At font
     * scale 1.3, for example, 16 becomes about 12.3 sp, so text sized this way stays the same
     * physical size whatever the system font scale.
     */
    val Int.dpTextUnit: TextUnit
        @Composable
        get() = with(LocalDensity.current) { Dp(this@dpTextUnit.toFloat()).toSp() }

    /**
     * Shown whenever no settings file could be read or access is refused. It places a centered
     * message asking the user to connect the device's USB storage and allow access, over a
     * horizontal gradient of three theme colors.
     */
    @Composable
    fun HelpText() {
        ConstraintLayout(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            colorResource(id = R.color.primary_light),
                            colorResource(id = R.color.primary_mid),
                            colorResource(id = R.color.primary),

                            )
                    )
                )
        ) {
            Text(
                text = "Подключите USB-накопитель прибора и разрешите доступ к нему",
                modifier = Modifier.padding(24.dp),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }

    /** A setting's button: its action chooses the QR scan. */
    fun settingGroupButtonClick(setting: Setting) {
        // Both launchers start the same ScanQRCode contract. The launcher chosen decides which
        // result handler in onCreate parses the scanned text.
        when (setting.action) {
            ActionType.QrCloud -> qrRequestCloud.launch(null)
            ActionType.QrMacAddress -> qrRequestSensor.launch(null)
            null -> {}
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun CreateInterface() {
        // These three states hold the screen's local choices. openAlertDialog and dialogType are
        // passed to ShowDialog, and openSpec switches the body between the settings groups (0) and
        // the SpecUtil list (1).
        val openAlertDialog = remember { mutableStateOf(false) }
        val dialogType = remember { mutableIntStateOf(0) }
        val openSpec = remember { mutableStateOf(0) }

        // ShowDialog is called on every composition of this screen, so setting openAlertDialog to
        // true from a top-bar button is enough to show the dialog of the chosen type.
        ShowDialog(open = openAlertDialog, type = dialogType)

        val topBar: @Composable () -> Unit = {
            TopAppBar(
                title = { Text(text = "Настройки") },
                actions = {
                    IconButton(onClick = {
                        dialogType.intValue = 1
                        openAlertDialog.value = true
                    }) {
                        Icon(Icons.Default.Info, contentDescription = null)
                    }
                    IconButton(onClick = {
                        dialogType.intValue = 2
                        openAlertDialog.value = true
                    }) {
                        Icon(ImageVector.vectorResource(id = R.drawable.ic_cmd), contentDescription = null)
                    }
                    IconButton(onClick = { openSpec.value = if (openSpec.value == 0) 1 else 0 }) {
                        Icon(Icons.Default.Settings, contentDescription = null)
                    }
                }
            )
        }

        val content: @Composable (PaddingValues) -> Unit = if (openSpec.value == 0) {
            { innerPadding ->
                // Switch state is shared with DeviceUtil so the selection survives recomposition
                var checked by DeviceUtil.isSwitchChecked
                // One ipSwitch state is shared by every setting row in this body, so a change made
                // from one row is visible to all of them.
                val ipSwitch = remember { mutableStateOf(false) }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label on the side the switch points to is shown bold in the primary
                        // color, and the other label is shown in gray. The left label is active
                        // when checked is false, the right label when it is true.
                        Text(
                            text = "Настройки сбора данных",
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.End,
                            color = if (!checked) colorResource(id = R.color.primary) else Color(
                                0xFF888888
                            ),
                            fontWeight = if (!checked) FontWeight.Bold else FontWeight.Normal,
                            fontSize = 14.sp
                        )
                        Switch(
                            checked = checked,
                            onCheckedChange = { checked = it },
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        Text(
                            text = "Настройки передачи данных",
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Start,
                            color = if (checked) colorResource(id = R.color.primary) else Color(
                                0xFF888888
                            ),
                            fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal,
                            fontSize = 14.sp
                        )
                    }
                    val gray = colorResource(id = R.color.gray)
                    HorizontalDivider(thickness = 1.dp, color = gray)
                    // Chooses which groups to list from the switch and the device flags. With the
                    // switch on: a DWT_IVIT device shows only groups whose names match the network
                    // words, a non-GATEWAY device shows all groups except the listed ones, and a
                    // gateway shows all except a shorter list. With the switch off, each case
                    // shows the complementary subset. A gateway also gets the first entry of
                    // gtElementList appended, and nothing is added if that list is empty.
                    var groups =
                        if(checked) {
                            if (DeviceUtil.DWT_IVIT) DeviceUtil.groupList.filter { it.groupName.contains("TCP/IP", ignoreCase = true) || it.groupName.contains("Сеть", ignoreCase = true) }
                            else if (!DeviceUtil.GATEWAY) DeviceUtil.groupList.filter {
                                !(it.groupName.contains("Общие настройки", ignoreCase = true) ||
                                        it.groupName.contains("Настройка сигнализации", ignoreCase = true) ||
                                        it.groupName.contains("Опрос устройства", ignoreCase = true) ||
                                        it.groupName.contains("Порядковый номер", ignoreCase = true) ||
                                        it.groupName.contains("Добавить устройство", ignoreCase = true) ||
                                        it.groupName.contains("BT", ignoreCase = true) ||
                                        it.groupName.contains("порт", ignoreCase = true))
                            }
                            else DeviceUtil.groupList.filter {
                                !(it.groupName.contains("Опрос устройства", ignoreCase = true) ||
                                        it.groupName.contains("Порядковый номер", ignoreCase = true) ||
                                        it.groupName.contains("Добавить устройство", ignoreCase = true) ||
                                        it.groupName.contains("BT", ignoreCase = true) ||
                                        it.groupName.contains("порт", ignoreCase = true))
                            }
                        }
                        else {
                            if (DeviceUtil.DWT_IVIT) DeviceUtil.groupList.filter { it.groupName.contains("порт", ignoreCase = true) || it.groupName.contains("Конфигурация", ignoreCase = true) || it.groupName.contains("Подключенные", ignoreCase = true) }
                            else if (!DeviceUtil.GATEWAY) DeviceUtil.groupList.filter {
                                it.groupName.contains("Общие настройки", ignoreCase = true) ||
                                        it.groupName.contains("Настройка сигнализации", ignoreCase = true)
                            }
                            else DeviceUtil.groupList.filter {
                                it.groupName.contains("BT", ignoreCase = true) ||
                                        it.groupName.contains("Настройка послед. порта", ignoreCase = true)
                            } + DeviceUtil.gtElementList.take(1)
                        }

                    // Each group contributes one list item: its name followed by all of its
                    // settings, laid out inside that single item.
                    LazyColumn {
                        items(groups.size) { it ->
                            Text(groups[it].groupName)
                            groups[it].list.forEach { setting ->
                                key(setting) {
                                    ConstraintLayout(modifier = Modifier.fillMaxWidth()) {
                                        // ConstraintLayoutContent receives fresh remembered
                                        // states, the ConstraintLayout scope, this activity, the
                                        // setting, its group and the shared ipSwitch. The
                                        // composable it returns is invoked immediately.
                                        ConstraintLayoutContent(
                                            remember { mutableStateOf(Unit) }, remember { Ref() }, this,
                                            remember { Channel() }, remember { mutableStateOf(null) }, remember { mutableStateOf(null) },
                                            this@MainActivity, setting, remember { mutableStateOf(false) }, groups[it],
                                            remember { mutableStateOf(setting.value) }, remember { mutableStateOf("") }, ipSwitch
                                        )()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            { innerPadding ->
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Each entry of SpecUtil.gtSpecList is shown as one line of text using its
                    // toString form.
                    items(SpecUtil.gtSpecList.size) { index ->
                        Text(SpecUtil.gtSpecList[index].toString())
                    }
                }
            }
        }

        Scaffold(topBar = topBar, content = content)
    }

    /**
     * Only the dialog matching type is built, and only while open is true. Each dialog sets open
     * back to false when it is closed, whichever button is used.
     */
    @Composable
    fun ShowDialog(open: MutableState<Boolean>, type: MutableIntState) {
        if (open.value) {
            if (type.intValue == 1) {
                    // On a gateway the info entry named "T" is blanked first. The isNotEmpty
                    // filter below then leaves it out of the text.
                    if (DeviceUtil.GATEWAY) {
                        DeviceUtil.infoList.firstOrNull { it.name == "T" }?.value = ""
                    }
                    // Builds the text as a "Type" line from getDeviceName, then one "desc: value
                    // extDesc" line per non-empty info entry. If the pidMap "WiFi" flag is set, it
                    // adds the Wi-Fi entries whose value is "true", then a heading chosen by
                    // DeviceUtil.cloud and the description of the first cloud status entry that is
                    // "true". That last part is empty if no entry is "true".
                    val infoDevice = buildString {
                        append("Тип: ${DeviceUtil.getDeviceName()}\n")
                        DeviceUtil.infoList.filter { it.value.isNotEmpty() }.forEach {
                            append("${it.desc}: ${it.value} ${it.extDesc}\n")
                        }

                        // Статус Wi-Fi
                        if (DeviceUtil.pidMap["WiFi"]!!) {
                            append("------------\n")
                            append("Статус Wi-Fi:\n")
                            DeviceUtil.wifiStatusList.filter { it.value == "true" }.forEach {
                                append("${it.desc}\n")
                            }

                            append("------------\n")

                            // Статус Cloud
                            append(if(DeviceUtil.cloud) "Статус облака:\n" else "Статус mqtt:\n")
                            append(DeviceUtil.cloudStatusList.find { it.value == "true" }?.desc.orEmpty())
                        }
                    }



                AlertDialogExample(
                    onDismissRequest = { open.value = false },
                    onConfirmation = { open.value = false },
                    dialogTitle = "Информация о приборе",
                    content = { Text(text = infoDevice) },
                    icon = Icons.Default.Info,
                    cancelBtn = false
                )
            }
            if (type.intValue == 2) {
                // Cleared before the dialog is shown so that the factory-reset check and the
                // command on confirm see only a choice made in this dialog, or its first option.
                DeviceUtil.commandDesc = ""
                DeviceUtil.command = 0
                // The value written is the zero-based option index plus one. Choosing the first
                // option writes "CMD=1". A factory reset is forced to index 5, which writes
                // "CMD=6", whenever the chosen text names the factory reset or the device is not
                // ECO.
                AlertDialogExample(
                    onDismissRequest = { open.value = false },
                    onConfirmation = {
                        open.value = false
                        try {
                            println("команда ${DeviceUtil.commandDesc}")
                            // The forcing is needed because the factory-reset option is not always
                            // at index 5. In the three-option list it is at index 2, and in the
                            // non-ECO list, which has only that option, it is at index 0.
                            if(DeviceUtil.commandDesc.contains("завод", ignoreCase = true) || !DeviceUtil.ECO) DeviceUtil.command= 5
                            usbServiceImpl.writeFile("CMD=${DeviceUtil.command +1}")
                            // From version 1.13, a factory reset (index 5) also writes this second
                            // line after the CMD line.
                            if(DeviceUtil.versionFloat >= 1.13f && DeviceUtil.command == 5) usbServiceImpl.writeFile("RESET2MANUFACTURERSETS=1")
                         }
                        catch (e: Exception) {
                            // A failed write is printed and shown. The command is still reset to
                            // 0 afterwards, so the next dialog starts from the first option.
                            e.printStackTrace()
                            Toast.makeText(this@MainActivity, "Ошибка записи команды", Toast.LENGTH_SHORT).show()
                        }
                        DeviceUtil.command = 0
                    },
                    dialogTitle = "Выполнить команду",
                    content = { RadioButtonSingleSelection() },
                    icon = ImageVector.vectorResource(id = R.drawable.ic_cmd),
                    cancelBtn = true
                )
            }

            // Lists each DeviceUtil.monitor entry on its own line in an information dialog with
            // only an OK button.
            if (type.intValue == 3) {
                val infoDevice = buildString {
                    DeviceUtil.monitor.forEach {
                        append(it).append("\n")
                    }
                }

                AlertDialogExample(
                    onDismissRequest = { open.value = false },
                    onConfirmation = { open.value = false },
                    dialogTitle = "Данные на момент подключения к шлюзу",
                    content = {
                        Text(
                            text = infoDevice
                        )
                    },
                    icon = Icons.Default.Info,
                    cancelBtn = false
                )
            }
        }
    }

    @Composable
    fun RadioButtonSingleSelection(modifier: Modifier = Modifier) {
        // Chooses the list of commands from the device flags. A non-ECO device offers only the
        // factory reset, an ECO device with the pidMap "Display" flag offers six commands, and any
        // other ECO device offers three. The order of each list decides the index sent as the
        // command.
        val radioOptions = when{
            !DeviceUtil.ECO -> listOf("Сброс на заводские настройки")
            DeviceUtil.pidMap["Display"]!! -> listOf("Синхронизировать время", "Удалить архив", "Начать запись архива", "Остановить запись", "Сброс статистики","Сброс на заводские настройки")
            else ->listOf("Синхронизировать время", "Удалить архив", "Сброс на заводские настройки")
        }
        // Note that Modifier.selectableGroup() is essential to ensure correct accessibility behavior
        var selectedOption by remember { mutableStateOf(radioOptions[0]) }
        Column(modifier.selectableGroup(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            radioOptions.forEach { text ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .selectable(
                            selected = (text == selectedOption),
                            onClick = {
                                DeviceUtil.command = radioOptions.indexOf(text)
                                DeviceUtil.commandDesc = text
                                selectedOption = text
                            },
                            role = Role.RadioButton
                        )
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = (text == selectedOption),
                        onClick = null // null recommended for accessibility with screen readers
                    )
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 16.dp)
                    )
                }
            }
        }
    }

}
