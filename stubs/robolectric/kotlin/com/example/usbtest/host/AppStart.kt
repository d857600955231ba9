// The host's start (Robolectric stands for Android here): starts MainActivity the way Android
// would (the manifest's application, Hilt, onCreate), with the USB drive stand-in attached when a
// product id is given, then prints the texts on the screen and writes target/screen.png.
//   -Dpid=0x744 -Dversion=1.13 -Dsettings=stubs/samples/eco.txt  the drive (no pid: no drive)
//   -Dpermitted=false -Dgrant=true  start without permission, then answer the permission dialog
//   -Dpage=info|command|spec  press that icon of the top bar;  -Dclick="Удалить архив;OK"  then these texts
package com.example.usbtest.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.usbtest.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("pid")?.let { pid ->
            val settings = File(System.getProperty("settings")).readText(UsbDrive.charset)
            UsbDrive.attach(Integer.decode(pid), System.getProperty("version", "1.13"), settings,
                System.getProperty("permitted", "true").toBoolean())
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            if (UsbDrive.permissionRequest != null) println("USB permission asked")
            System.getProperty("grant")?.let { UsbDrive.answerPermission(it.toBoolean()) }
            System.getProperty("page")?.let { topBarIcon(compose, listOf("info", "command", "spec").indexOf(it)) }
            System.getProperty("click")?.split(';')?.forEach { compose.onNodeWithText(it).performClick() }
            compose.waitForIdle()
            println("---- screen ----")
            screenTexts(compose).forEach(::println)
            if (UsbDrive.device != null) println("---- ${UsbDrive.FILE_NAME} on the drive ----\n" + UsbDrive.settingsText())
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                root.draw(canvas)
                // An open dialog is a window of its own, drawn over the activity's centre
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
                    canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
                    dialog.draw(canvas)
                }
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/screen.png")
        }
    }

    companion object {
        /** Presses the top bar's icon: 0 info, 1 command, 2 specifications. */
        fun topBarIcon(compose: ComposeTestRule, index: Int) {
            val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
            compose.onAllNodes(hasClickAction() and button and !hasText("", substring = true))[index].performClick()
            compose.waitForIdle()
        }

        /** Every text on the screen, and the text in each field, in the screen's order. */
        fun screenTexts(compose: ComposeTestRule): List<String> =
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })
                }
    }
}
