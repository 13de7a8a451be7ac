/*
 * Maps menu labels for an RN-series Bluetooth module to command strings that end in a newline,
 * using lists that line up by position. Each get label picks the command at the same index, and
 * each set label picks a template whose "REPLACE" placeholder is filled with either typed text or
 * the code paired with a chosen display value. The constructor must fill the two maps before any
 * set value can be looked up. Any label outside the lists gives an indexOf of -1, and the
 * following get throws IndexOutOfBoundsException.
 */
package dk.mellalia.mjlab.bluetoothatcommand;

import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNxxCommand implements ChipCommands{

    /**
     * Must stay the same length and order as getCmds, because a label's position selects its
     * command.
     */
    List<String> getStrings = Arrays.asList(
            "Get basic",
            "Get advanced",
            "Get name",
            "Get baudrate",
            "Get this MAC",
            "Get remote MAC",
            "Get GPIO values",
            "Toggle real time link quality"
    );

    List<String> getCmds = Arrays.asList(
            "D\n",
            "E\n",
            "GN\n",
            "GU\n",
            "GB\n",
            "GR\n",
            "G&\n",
            "L\n"
    );

    List<String>setStrings = Arrays.asList(
            "Set name",
            "Set baudrate",
            "Set 7-bit mode",
            "Set parity",
            "Set pairing pin",
            "Set inquiry scan window",
            "Set page scan window",
            "Factory reset"
    );

    /**
     * Lines up with setStrings: true only for "Set name" and "Set pairing pin", the two entries
     * with no value list in the maps, so they need free text.
     */
    List<Boolean> shouldBeEditDialog = Arrays.asList(true,false,false,false,true,false,false,false);

    /**
     * Each template holds "REPLACE" once, and String.replace swaps every copy of it.
     */
    List<String>setCmds = Arrays.asList(
            "SN,REPLACE\n",
            "SU,REPLACE\n",
            "S7,REPLACE\n",
            "SL,REPLACE\n",
            "SP,REPLACE\n",
            "SI,REPLACE\n",
            "SJ,REPLACE\n",
            "SF,REPLACE\n"
    );

    /**
     * Each display list lines up by position with its command list (setBaud with setBaudCmd, and
     * so on), so their sizes must match.
     */
    List<String>setBaud = Arrays.asList(
            "1200",
            "2400",
            "4800",
            "9600",
            "19200",
            "28800",
            "38400",
            "57600",
            "115000",
            "230000",
            "460000",
            "921000"
    );

    List<String>setBaudCmd = Arrays.asList(
            "12",
            "24",
            "48",
            "96",
            "19",
            "28",
            "38",
            "57",
            "11",
            "23",
            "46",
            "92"
    );

    List<String>set7Bit = Arrays.asList(
            "On",
            "Off"
    );

    List<String>set7BitCmd = Arrays.asList(
            "1",
            "0"
    );

    List<String>setParity = Arrays.asList(
            "Even",
            "Odd",
            "None"
    );


    List<String>setParityCmd = Arrays.asList(
            "E",
            "O",
            "N"
    );

    List<String>setInqScanWin = Arrays.asList(
            "10%",
            "20%",
            "30%",
            "40%",
            "50%",
            "60%",
            "70%",
            "80%",
            "90%",
            "100%"
    );

    List<String>setInqScanWinCmd = Arrays.asList(
            "00B4",
            "0168",
            "021C",
            "02D0",
            "0384",
            "0438",
            "04EC",
            "05A0",
            "0654",
            "0800"
    );

    List<String>setPageScanWin = Arrays.asList(
            "10%",
            "20%",
            "30%",
            "40%",
            "50%",
            "60%",
            "70%",
            "80%",
            "90%",
            "100%"
    );

    List<String>setPageScanWinCmd = Arrays.asList(
            "00B4",
            "0168",
            "021C",
            "02D0",
            "0384",
            "0438",
            "04EC",
            "05A0",
            "0654",
            "0800"
    );

    List<String>setFactoryReset = Arrays.asList("Ok!");

    List<String>setFactoryResetCmd = Arrays.asList("1");

    /**
     * Both maps use the same six setStrings keys (indexes 1, 2, 3, 5, 6, 7), so a key found in one
     * is found in the other.
     */
    Map<String, List<String>> mapFromSetStringToDisplayValues = new HashMap<String, List<String>>();
    Map<String, List<String>> mapFromSetStringToCommandValues = new HashMap<String, List<String>>();

    /**
     * Keys come from setStrings by index, so reordering setStrings without updating these indexes
     * would attach value lists to the wrong labels.
     */
    public RNxxCommand(){
        mapFromSetStringToDisplayValues.put(setStrings.get(1),setBaud);
        mapFromSetStringToDisplayValues.put(setStrings.get(2),set7Bit);
        mapFromSetStringToDisplayValues.put(setStrings.get(3),setParity);
        mapFromSetStringToDisplayValues.put(setStrings.get(5),setInqScanWin);
        mapFromSetStringToDisplayValues.put(setStrings.get(6),setPageScanWin);
        mapFromSetStringToDisplayValues.put(setStrings.get(7),setFactoryReset);

        mapFromSetStringToCommandValues.put(setStrings.get(1),setBaudCmd);
        mapFromSetStringToCommandValues.put(setStrings.get(2),set7BitCmd);
        mapFromSetStringToCommandValues.put(setStrings.get(3),setParityCmd);
        mapFromSetStringToCommandValues.put(setStrings.get(5),setInqScanWinCmd);
        mapFromSetStringToCommandValues.put(setStrings.get(6),setPageScanWinCmd);
        mapFromSetStringToCommandValues.put(setStrings.get(7),setFactoryResetCmd);
    }

    /**
     * Expects a setStrings label. For example, "Set pairing pin" is at index 4, so this returns
     * true.
     */
    @Override
    public boolean shouldMakeEditDialog(String cmd) {

        return  shouldBeEditDialog.get(setStrings.indexOf(cmd));

    }

    /**
     * Clearing first keeps repeated calls from adding the labels twice.
     */
    @Override
    public void setSpinnerListGetCmds(ArrayAdapter<String> adapter) {
        adapter.clear();
        adapter.addAll(getStrings);
    }

    @Override
    public void setSpinnerListSetCmds(ArrayAdapter<String> adapter) {
        adapter.clear();
        adapter.addAll(setStrings);
    }

    @Override
    public String getGetCmdFromString(String cmd) {
        return getCmds.get(getStrings.indexOf(cmd));
    }

    /**
     * Returns null for labels with no preset values, such as "Set name".
     */
    @Override
    public List<String> getValueListForSetCmd(String setCmd) {

        return mapFromSetStringToDisplayValues.get(setCmd);

    }

    /**
     * Example: "Set parity" with the chosen value "Odd" gives "SL,O\n", while "Set name" with
     * typed "abc" and isEditTextInput true gives "SN,abc\n".
     */
    @Override
    public String getCmdFromValueAndCommand(String setCMD, String value,boolean isEditTextInput) {

        if(isEditTextInput)
            return getSetCmdFromString(setCMD).replace("REPLACE",value);
        else
        return getSetCmdFromString(setCMD).replace("REPLACE",getValueToSendFromDisplayValue(setCMD, value));
    }

    /**
     * Only valid for labels with preset values. The display value's position in its list selects
     * the code at the same position, so "Even" at index 0 gives "E".
     */
    private String getValueToSendFromDisplayValue(String setCMD, String displayValue) {

        int indexOfValue = getValueListForSetCmd(setCMD).indexOf(displayValue);
        return mapFromSetStringToCommandValues.get(setCMD).get(indexOfValue);
    }

    /**
     * Looks up the template at the same index as the label in setStrings.
     */
    private String getSetCmdFromString(String cmd){
        return setCmds.get(setStrings.indexOf(cmd));
    }

}
