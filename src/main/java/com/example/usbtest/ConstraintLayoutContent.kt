/*
 * Renders one settings row inside a ConstraintLayout: a fixed-width spacer, the setting's
 * description, and a control picked by the setting's type, placed at the parent's end. Edits in
 * the control go first to the shared value state and, after being cleaned up by setting name and
 * type, into setting.value. Each call to invoke marks contentTracker, sets compositionSource to
 * Content if it is Unknown, resets the scope and creates the refs before any child is placed, in
 * that order. After each composition a SideEffect hands the scope on: into start and end on the
 * first pass, through the channel after that. The suppressed checks let the file use members that
 * are not publicly visible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
package com.example.usbtest

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType
import kotlinx.coroutines.channels.Channel

/**
 * The first six parameters tie the row to the surrounding ConstraintLayout. The rest are row state
 * shared with the caller: value holds the text shown in the control, expanded holds whether the
 * dropdown is open, and ipSwitch holds whether IP fields are locked.
 */
class ConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<ConstraintLayoutScope>,
    private val start: MutableState<ConstraintLayoutScope?>,
    private val end: MutableState<ConstraintLayoutScope?>,

    private val activity: MainActivity,
    private val setting: Setting,
    private val expanded: MutableState<Boolean>,
    private val group: SettingGroup,
    private val value: MutableState<String>,
    private val value2: MutableState<String>,
    private val ipSwitch:MutableState<Boolean>

    ) {
    /**
     * Runs as the layout's content, so every recomposition rebuilds the row's refs and constraints
     * from the reset scope.
     */
    @Composable
    operator fun invoke() {

        // Forces readers of the tracker to recompose in the same pass as the content
        contentTracker.value = Unit
        // Only an Unknown source is overwritten, so a source set elsewhere is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting first lets createRefs hand out the same three refs on every pass instead of
        // adding new ones.
        scope.reset()
        // The three refs are, in order, the spacer, the description and the control.
        val (spacerRef, descRef, controlRef) = scope.createRefs()
        // Keyed on descRef so that constrainAs gets the same lambda instance until the refs change.
        val controlConstraints = remember<ConstrainScope.() -> Unit>(descRef) {
            {
                // The control is centred vertically on the description and pinned to the parent's
                // end.
                centerVerticallyTo(descRef)
                end.linkTo(parent.end)
            }
        }
        // This one modifier is shared by the text field, the switch, the choice box and the
        // read-only text, so each of them gets the same placement.
        val controlModifier = with(scope) { Modifier.constrainAs(controlRef, controlConstraints) }
        // An empty Text acts as the spacer: 20dp wide and 20dp from the parent's start. With the
        // description's 5dp margin, the description begins 45dp in (20 + 20 + 5).
        Text(
            "",
            fontSize = with(activity) { 10.dpTextUnit },
            modifier = with(scope) {
                Modifier.constrainAs(spacerRef) {
                    centerVerticallyTo(parent)
                    start.linkTo(
                        parent.start,
                        margin = 20.dp
                    )
                    width = Dimension.value(20.dp)
                }
            }
        )
        val desc = setting.desc

        // Header rows show their description in black. Every other type uses gray.
        val textColor = if (setting.type == SettingType.Header)
            Color.Black
        else
            Color.Gray
        Text(
            desc,
            fontSize = with(activity) { 14.dpTextUnit },
            color = textColor,
            modifier = run {
                // Keyed on spacerRef, in the same way that controlConstraints is keyed on descRef.
                val descConstraints = remember<ConstrainScope.() -> Unit>(spacerRef) {
                    {
                        centerVerticallyTo(spacerRef)
                        start.linkTo(
                            spacerRef.end,
                            margin = 5.dp
                        )
                    }
                }
                val descModifier = with(scope) { Modifier.constrainAs(descRef, descConstraints) }
                // The bottom padding is added after constrainAs, so it does not change the
                // constraints.
                descModifier.padding(bottom = 5.dp)
            }
        )

        // Header and ChoiceString add no control, so those rows show only the description.
        when (setting.type) {
            SettingType.Integer, SettingType.Float, SettingType.IP, SettingType.String -> {

                val key = setting.name
                // A new focus flag is created whenever the setting name changes.
                val focused = remember(key) { mutableStateOf(false) }
                val text = value.value
                // The TextFieldValue is rebuilt from value on every pass, so the cursor always
                // sits at the end of the text. For example, "12" gets the selection 2..2.
                val fieldValue = TextFieldValue(text, selection = TextRange(text.length))
                BasicTextField(
                    value = fieldValue,
                    onValueChange = remember(setting, activity) {
                        onValueChange@{ newValue: TextFieldValue ->
                            val oldValue = value.value
                            // The raw typed text goes into value before any check, so the field
                            // shows exactly what was typed until a correction replaces it.
                            if (newValue.text == oldValue) return@onValueChange
                            value.value = newValue.text
                            // Equal text has already returned, so this only rejects empty text.
                            // Clearing the field updates the display but leaves setting.value
                            // unchanged.
                            val realChanged =
                                newValue.text != oldValue && newValue.text.isNotEmpty()

                            if (!realChanged) return@onValueChange
                            // String settings store the typed text as it is, with no whitespace
                            // removal, range check or filter.
                            if (setting.type == SettingType.String) {
                                setting.value = newValue.text
                                return@onValueChange
                            }

                            // All whitespace is removed, so "1 2" becomes "12" with size 2.
                            var inputValue = newValue.text.filterNot { it.isWhitespace()}
                            var size = inputValue.length

                            // IP settings get the digit filter. So do Integer and Float settings
                            // whose names do not start with "[S". Numeric "[S" settings skip it,
                            // so characters such as a minus sign stay.
                            val isJustNumberFormat=(
                                    setting.type == SettingType.IP
                                            ||
                                            ((setting.type == SettingType.Integer||setting.type == SettingType.Float) && !setting.name.startsWith("[S"))
                                    )
                            if (isJustNumberFormat) {
                                // Only digits and dots are kept, and leading zeros are removed,
                                // except in M_KEY, where "0830" is a time. For example, "007.5"
                                // becomes "7.5", and "000" becomes "" with size 0.
                                inputValue = inputValue.filter { it.isDigit() || it == '.' }.let { if (setting.name == "M_KEY") it else it.trimStart('0') }
                                size = inputValue.length
                                // For these names, input that the filter emptied, such as "000",
                                // becomes "0" instead of "". The size stays 0, so later size
                                // checks still see the empty input.
                                when (setting.name) {
                                    "PING_LATE", "ALARM_FAN", "PLATE", "OFFSET_CL", "RGB_AM", "RGB_AS", "RGB_AW", "M_KEY", "NTP_TZHOUR", "IP1", "IP2", "IP3", "IP4", "NM1", "NM2", "NM3", "NM4" -> {
                                        if (size < 1) inputValue = "0"
                                    }

                                    "OFFSET_CT" -> {
                                        // OFFSET_CT is passed to PStr.evalTemp together with the
                                        // first entry of UsbApp.DEV_PSY_TH, or -1f when that list
                                        // is empty. The input text is parsed to a number, or 0.0
                                        // when it is no number, and the result is formatted by
                                        // toZT.
                                        inputValue =
                                            PStr.evalTemp(UsbApp.DEV_PSY_TH.getOrElse(0,{ -1f }), inputValue.toDoubleOrNull() ?: 0.0).toZT()
                                    }
                                }

                            }

                            // Holds the filtered text, so the last step can tell whether the
                            // corrections below changed it.
                            val uncorrectedValue=inputValue
                            when (setting.name) {
                                "M_KEY" -> {
                                    // M_KEY needs at least four digits. "0830" becomes "08:30" and
                                    // "12345" becomes "12:345". Fewer than four digits give "0",
                                    // and a number below min gives min.
                                    inputValue = when {
                                        size < 4 -> "0"
                                        inputValue.toInt() < setting.min -> setting.min.toInt().toString()
                                        else -> inputValue.slice(0..1) + ":" + inputValue.slice(2 until size)
                                    }
                                }

                                "NTP_TZHOUR" -> {
                                    // The input is divided by 100 before lookup, so "530" passes
                                    // 5. A text that is no number passes 0.
                                    inputValue = Cmn.getTimeZone(((inputValue.toDoubleOrNull() ?: 0.0) / 100).toInt())
                                }

                                else->
                                    when(setting.type){
                                        // Out-of-range values are replaced by the text of max or
                                        // min. A trailing dot is cut, so "5." becomes "5".
                                        SettingType.Float -> {
                                            inputValue = when {
                                                // Empty input, or a text that is no number such
                                                // as ".", gives "0".
                                                size == 0 || inputValue.toDoubleOrNull() == null -> "0"
                                                size > 1 && inputValue.last() == '.' -> inputValue.slice(0..size - 2)
                                                inputValue.toDouble() > setting.max -> setting.max.toString()
                                                inputValue.toDouble() < setting.min -> setting.min.toString()
                                                else -> inputValue
                                            }
                                        }
                                        // Values above maxLongValue are clamped to it. For
                                        // example, "999" with a maxLongValue of 255 becomes "255".
                                        SettingType.Integer -> {
                                            inputValue = when {
                                                // Empty input, input that is no whole number (such
                                                // as "1.5") or input below min falls back to the
                                                // default value, not to min.
                                                size == 0||inputValue.toLongOrNull() == null||inputValue.toLong() < setting.min -> setting.defaultLongValue.toString()
                                                inputValue.toLong() > setting.maxLongValue -> setting.maxLongValue.toString()
                                                else ->  inputValue
                                            }
                                        }
                                        SettingType.IP -> {
                                            inputValue = when {
                                                // An IP field holds a whole address, cut to max
                                                // characters. Empty input becomes min.
                                                size == 0 -> setting.min.toInt().toString()
                                                else ->  inputValue.take(setting.max.toInt())
                                            }
                                        }
                                        SettingType.String -> {
                                            inputValue = newValue.text
                                        }
                                        else->{}
                                    }
                            }
                            // Writing only on change avoids resetting the text the user just typed
                            // when nothing was corrected. An M_KEY still being typed stays in the
                            // field while the setting holds "0".
                            if(uncorrectedValue!=inputValue && !(setting.name == "M_KEY" && size < 4)) value.value = inputValue
                            // setting.value always receives the corrected text, even while value
                            // still shows the text as typed.
                            setting.value = inputValue
                        }
                    },
                    modifier = run {
                        // IP fields are 100dp wide. Other fields use setting.width, or 75dp when
                        // that width is 0dp.
                        val fieldWidth:Dp=if (setting.type == SettingType.IP) 100.dp else {
                            setting.width.takeIf { it != 0.dp }?:75.dp
                        }
                            controlModifier
                                .width(fieldWidth)
                                .padding(bottom = 10.dp)
                            .onFocusChanged(
                                remember(focused) {
                                    { focusState: FocusState ->
                                        focused.value = focusState.isFocused
                                        // When focus is lost, the text goes through an identity
                                        // TransformedText and is written back, so value keeps the
                                        // same string.
                                        if (!focused.value) {
                                            val visualText =
                                                TransformedText(
                                                    AnnotatedString(value.value),
                                                    OffsetMapping.Identity
                                                )
                                            visualText.let {
                                                value.value = it.text.text
                                            }
                                        }
                                    }
                                })
                            },
                        singleLine = true,
                        enabled = setting.name=="PING_IP" || (setting.type != SettingType.IP) || (setting.type == SettingType.IP && !ipSwitch.value),
                        textStyle = TextStyle.Default.copy(
                            fontSize = with(activity) { 14.dpTextUnit },
                            color = if (setting.type == SettingType.IP && ipSwitch.value)
                                        Color.Gray
                                    else
                                        Color.Black,
                            textAlign=TextAlign.End,
                                   ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (setting.type == SettingType.Integer && setting.name=="NTP_TZHOUR") KeyboardType.Uri else when (setting.type) {
                                // An Integer setting named NTP_TZHOUR gets a Uri keyboard instead.
                                // Every other Integer field gets the number keyboard.
                                SettingType.String -> KeyboardType.Text
                                SettingType.Integer -> KeyboardType.Number
                                SettingType.Float, SettingType.IP -> KeyboardType.Decimal
                                else -> KeyboardType.Text
                            }
                        ),

                        )



            }
            SettingType.Boolean -> {

                // The switch shows "1" as on. Any other text, including "", shows as off.
                Switch(
                    modifier = controlModifier ,
                    checked = (value.value == "1"),
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = colorResource(R.color.primary),
                        uncheckedTrackColor = Color.LightGray
                    ),
                    onCheckedChange = remember(setting)
                    {
                        { isChecked: Boolean ->
                            value.value = if (isChecked) "1" else "0"
                            // A toggle stores "1" or "0" in both value and setting.value and
                            // clears setting.halt.
                            setting.value = value.value
                            setting.halt=false
                            // Only VERTICAL_IP drives ipSwitch. While ipSwitch is on, IP fields
                            // other than PING_IP are disabled and shown in gray.
                            if (setting.name == "VERTICAL_IP")
                                ipSwitch.value =
                                    isChecked
                        }
                    }
                )


            }

            SettingType.Choice -> {
                Box (
                            modifier = controlModifier,
                            contentAlignment = Alignment.TopStart
                ) {
                            // An empty value is set to min before indexing, so the first choice is
                            // shown.
                            if (setting.value == ""){
                                setting.value = setting.min.toInt().toString()
                            }

                    // Choice values are stored offset by min. With a min of 1, the value "3" shows
                    // choiceList[2].
                    val choiceListIndex: Int =
                        setting.value.toInt() - setting.min.toInt()

                            val annotatedString = AnnotatedString(setting.choiceList[choiceListIndex])
                            // Clicking the label opens the menu. The lambdas are remembered with
                            // no keys, because they only touch expanded.
                            ClickableText(text = annotatedString, onClick =  remember{{_:Int->expanded.value=true}} )
                            DropdownMenu(
                                expanded = expanded.value,
                                onDismissRequest = remember{{expanded.value=false}},
                            ) {
                                // The menu items and their handling come from
                                // ChoiceMenuItems, which also receives value2.
                                ChoiceMenuItems(
                                    setting, group, expanded, value,value2
                                )
                            }
                        }

            }
            SettingType.ChoiceString -> {
            }

            SettingType.Button -> {
                // Clicks hand this setting to activity.settingGroupButtonClick. The lambda is kept
                // while setting and activity stay the same.
                Button(
                    onClick = remember(setting,activity){{activity.settingGroupButtonClick(setting)}},
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.primary),
                        contentColor = Color.White
                    )
                ) {
                    Text(text = "Run")
                }
            }

            SettingType.Header -> {
            }
            SettingType.ReadOnly->{
                // A ReadOnly row shows value as plain text, with no way to edit it.
                Text(
                    modifier = controlModifier,
                    text = value.value,
                )
            }
        }
        // SideEffect runs after each successful composition, so the scope is handed on only once
        // this pass's constraints are complete.
        SideEffect(
            remember(scope,channel){{
                // The first pass fills start and end; later passes are handed over through the channel
                if (start.value == null || end.value == null) {
                    start.value = scope
                    end.value = scope
                } else {
                    // trySend does not suspend inside the effect. If the channel cannot take the
                    // scope right now, it is not delivered.
                    channel.trySend(scope)
                }
                }
            }
        )
    }

    /**
     * Adds one item per entry in choiceList. A click stores index plus min in both setting.value
     * and value, then closes the menu. For example, with a min of 1, picking the third entry
     * stores "3".
     */
    @Composable
    private fun ChoiceMenuItems(
        setting: Setting,
        group: SettingGroup,
        expanded: MutableState<Boolean>,
        value: MutableState<String>,
        value2: MutableState<String>
    ) {
        setting.choiceList.forEachIndexed { index, choice ->
            DropdownMenuItem(
                text = { Text(text = choice) },
                onClick = {
                    val newValue = (index + setting.min.toInt()).toString()
                    setting.value = newValue
                    value.value = newValue
                    expanded.value = false
                }
            )
        }
    }
}
