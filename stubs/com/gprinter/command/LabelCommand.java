/*
 * Replacement for the printer maker's SDK (not served by any registry): builds a label as TSC
 * (TSPL) command lines, text in GB18030, and gives their bytes from getCommand.
 */
package com.gprinter.command;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class LabelCommand {
    private static final Charset GB18030 = Charset.forName("GB18030");
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();

    public enum DIRECTION {
        FORWARD("0");
        private final String value;
        DIRECTION(String value) { this.value = value; }
    }

    public enum MIRROR {
        NORMAL("0");
        private final String value;
        MIRROR(String value) { this.value = value; }
    }

    public enum RESPONSE_MODE {
        ON("ON");
        private final String value;
        RESPONSE_MODE(String value) { this.value = value; }
    }

    public enum FONTTYPE {
        SIMPLIFIED_24_CHINESE("\"TSS24.BF2\"");
        private final String value;
        FONTTYPE(String value) { this.value = value; }
    }

    /**
     * Only 0 degrees exists in this stub; the SDK's enum also has 90, 180 and 270.
     */
    public enum ROTATION {
        ROTATION_0("0");
        private final String value;
        ROTATION(String value) { this.value = value; }
    }

    public enum FONTMUL {
        MUL_1("1");
        private final String value;
        FONTMUL(String value) { this.value = value; }
    }

    public enum BARCODETYPE {
        CODE128("\"128\"");
        private final String value;
        BARCODETYPE(String value) { this.value = value; }
    }

    public enum READABEL {
        EANBEL("1");
        private final String value;
        READABEL(String value) { this.value = value; }
    }

    public enum FOOT {
        F5("1");
        private final String value;
        FOOT(String value) { this.value = value; }
    }

    private void add(String line) {
        byte[] bytes = (line + "\r\n").getBytes(GB18030);
        command.write(bytes, 0, bytes.length);
    }

    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        add("SET RESPONSE " + mode.value);
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addTear(RESPONSE_MODE mode) {
        add("SET TEAR " + mode.value);
    }

    public void addCls() {
        add("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        add("TEXT " + x + "," + y + "," + font.value + "," + rotation.value + "," + xScale.value + ","
                + yScale.value + ",\"" + text + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
        add("BARCODE " + x + "," + y + "," + type.value + "," + height + "," + readable.value + ","
                + rotation.value + ",2,2,\"" + content + "\"");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    public void addCashdrwer(FOOT foot, int onTime, int offTime) {
        add("CASHDRAWER " + foot.value + "," + onTime + "," + offTime);
    }

    public byte[] getCommand() {
        return command.toByteArray();
    }
}
