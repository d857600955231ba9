package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType
import kotlin.jvm.functions.Function0

/**
 * Lays out one setting row: a small spacer text, the description below it, and a control for the
 * setting's type on the right.
 */
class ConstraintLayoutContent(private val contentTracker: MutableState<Unit>, private val scope: ConstraintLayoutScope, private val onHelpersChanged: Function0<Unit>, private val activity: MainActivity, private val setting: Setting, private val expandedDelegate: MutableState<Boolean>, private val group: SettingGroup, private val valueDelegate: MutableState<String>, private val value2Delegate: MutableState<String>, private val ipSwitchDelegate: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Writing this state on every composition marks the layout content as changed so it is
        // measured again.
        this.contentTracker.value = Unit
        // Taken before reset so the check at the end can tell whether this pass changed the layout
        // helpers.
        val helperVersion = scope.helpersHashCode
        scope.reset()
        val createRefs = scope.createRefs()
        val constraintStart = createRefs.component1()
        val constraintEnd = createRefs.component2()
        val constraintTop = createRefs.component3()
        // Placement of the value control, lined up with the description text
        val constrainAs = with(scope) {
            Modifier.constrainAs(constraintTop) {
                end.linkTo(parent.end)
                top.linkTo(constraintEnd.top)
                bottom.linkTo(constraintEnd.bottom)
            }
        }
        val fontSize = activity.getDpTextUnit(10)
        // Empty 10-size text at top-start, used only as a spacer above the description.
        Text(
            text = "",
            modifier = with(scope) {
                Modifier.constrainAs(constraintStart) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                }
            },
            fontSize = fontSize
        )
        val type = setting.desc
        // Headers are drawn black and every other setting gray.
        val color = if (setting.type != SettingType.Header) Color.Gray else Color.Black
        val fontSize2 = activity.getDpTextUnit(14)
        val constrainAs2 = with(scope) {
            Modifier.constrainAs(constraintEnd) {
                top.linkTo(constraintStart.bottom)
                start.linkTo(parent.start)
            }
        }
        Text(
            text = type,
            modifier = constrainAs2.padding(bottom = 5.dp),
            color = color,
            fontSize = fontSize2
        )
        when (setting.type) {
            SettingType.Boolean -> {
                // Booleans are stored as "1" or "0"; any other value shows the switch as off.
                val areEqual = valueDelegate.value == "1"
                val switchColors = SwitchDefaults.colors(
                    checkedTrackColor = colorResource(id = R.color.primary),
                    uncheckedTrackColor = Color.LightGray
                )
                // The checked state is also copied to the IP switch state, which disables IP
                // fields while it is on.
                Switch(
                    checked = areEqual,
                    modifier = constrainAs,
                    colors = switchColors,
                    onCheckedChange = { checked ->
                        val newValue = if (checked) "1" else "0"
                        valueDelegate.value = newValue
                        setting.value = newValue
                        ipSwitchDelegate.value = checked
                    }
                )
            }
            SettingType.ReadOnly -> {
                val text = valueDelegate.value
                Text(
                    text = text,
                    modifier = constrainAs
                )
            }
            SettingType.Choice -> {
                Box(modifier = constrainAs) {
                    // An empty choice value falls back to the first entry
                    val type2 = if (setting.value == "") {
                        // The value is written back to the setting during composition. For
                        // example, min 1 and an empty value give "1", which is list entry 0.
                        setting.value = setting.min.toInt().toString()
                        setting.value
                    } else setting.value
                    // Index is value minus min, so min 1 and value "3" show choiceList[2]. A
                    // non-numeric value throws NumberFormatException, and an out-of-range one
                    // throws an index error.
                    val text2 = AnnotatedString(
                        text = setting
                            .choiceList[Integer.parseInt(type2) - setting.min.toInt()]
                    )
                    ClickableText(
                        text = text2,
                        onClick = { expandedDelegate.value = true }
                    )
                    val isExpanded = expandedDelegate.value
                    DropdownMenu(
                        expanded = isExpanded,
                        onDismissRequest = { expandedDelegate.value = false }
                    ) {
                        // Each item stores its index plus min, the inverse of the lookup above.
                        setting.choiceList.forEachIndexed { index, choice ->
                            DropdownMenuItem(
                                text = { Text(text = choice) },
                                onClick = {
                                    val newValue = (index + setting.min.toInt()).toString()
                                    setting.value = newValue
                                    valueDelegate.value = newValue
                                    expandedDelegate.value = false
                                }
                            )
                        }
                    }
                }
            }
            SettingType.Integer, SettingType.Float, SettingType.IP, SettingType.String -> {
                // Keyed on the setting name so focus state does not carry over to a different
                // setting.
                val focused = remember(setting.name) { mutableStateOf(false) }
                // Rebuilt from the string on every pass, so the cursor is always put at the end of
                // the text.
                val value = TextFieldValue(
                    text = valueDelegate.value,
                    selection = TextRange(valueDelegate.value.length)
                )
                // IP fields are always 100dp; a width of 0dp counts as unset and becomes 75dp.
                val fieldWidth: Dp = if (setting.type == SettingType.IP) {
                    100.dp
                } else if (setting.width == 0.dp) {
                    75.dp
                } else {
                    setting.width
                }
                val fieldModifier = constrainAs
                    .width(fieldWidth)
                    .padding(bottom = 10.dp)
                    .onFocusChanged { focused.value = it.isFocused }
                // IP fields are only editable while the IP switch is off
                val enabled = (setting.name == "PING_IP") or (setting.type != SettingType.IP) or
                    (setting.type == SettingType.IP && !ipSwitchDelegate.value)
                // Text is gray only for IP fields while the IP switch is on.
                val textStyle = TextStyle.Default.copy(
                    color = if ((setting.type != SettingType.IP) or
                        (setting.type == SettingType.IP && !ipSwitchDelegate.value)
                    ) Color.Black else Color.Gray,
                    fontSize = activity.getDpTextUnit(14),
                    textAlign = TextAlign.End
                )
                // The time zone hour may be negative, so it gets a keyboard with a minus sign
                val keyboardType = if (setting.type == SettingType.Integer && setting.name == "NTP_TZHOUR") {
                    KeyboardType.Uri
                } else {
                    when (setting.type) {
                        // Integer fields get a decimal keyboard, while Float and IP fields get a
                        // number keyboard.
                        SettingType.Integer -> KeyboardType.Decimal
                        SettingType.Float, SettingType.IP -> KeyboardType.Number
                        else -> KeyboardType.Text
                    }
                }
                // Every edit goes straight to both the state and the setting with no validation.
                BasicTextField(
                    value = value,
                    onValueChange = {
                        valueDelegate.value = it.text
                        setting.value = it.text
                    },
                    modifier = fieldModifier,
                    enabled = enabled,
                    textStyle = textStyle,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    singleLine = true
                )
            }
            // Nothing is drawn beside the description for this type.
            SettingType.ChoiceString -> {
            }
            SettingType.Button -> {
                Button(
                    onClick = { activity.onSettingButtonClick(setting) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.primary),
                        contentColor = Color.White
                    )
                ) {
                    Text(text = "Run")
                }
            }
            // A header shows only its description.
            SettingType.Header -> {
            }
        }
        if (scope.helpersHashCode != helperVersion) {
            // The helpers changed during this pass; the callback runs after the composition is
            // applied.
            SideEffect(onHelpersChanged)
        }
    }
}
