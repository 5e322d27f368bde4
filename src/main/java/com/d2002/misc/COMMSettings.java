/*
 * Holds one serial-port configuration (port name, baud rate, data bits, stop bits, parity, flow
 * control) and converts it to and from a comma-separated text form such as COM3,115200,8,1,n. Four
 * nested enums each map a setting between its constant, an integer code, a short text code and its
 * constant name, throwing InvalidParameterException on unknown input. openSerialPort hands the
 * integer codes to javax.comm, while toStrCode and fromStrCode use the text codes.
 */
package com.d2002.misc;

import java.security.InvalidParameterException;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * 用于COM口设置的打包类
 * 提供易用的构造方法和静态字符串转换
 * 提供便利的SerialPort打开功能
 *
 */
public class COMMSettings {

    /**
     * Number of data bits per character; the constant height stands for 8, and its code is passed
     * straight to setSerialPortParams.
     */
    public enum DataBit {
        five(5), six(6), seven(7), height(8);
        private int code;

        DataBit(int code) {
            this.code = code;
        }

        public int toCode() {
            return code;
        }

        public String toStrCode() {
            return Integer.toString(code);
        }

        /**
         * Parses the text as an integer first, so a non-numeric value fails with
         * NumberFormatException before the switch, while a number outside 5 to 8 reaches the
         * default and throws InvalidParameterException.
         */
        public static DataBit fromStrCode(String value) {
            switch (Integer.valueOf(value)) {
                case 5:
                    return five;
                case 6:
                    return six;
                case 7:
                    return seven;
                case 8:
                    return height;
                default:
                    throw new InvalidParameterException("None supported DataBit value: " + value);
            }
        }

        public static DataBit fromCode(int code) {
            for (DataBit dataBit : values()) {
                if (dataBit.code == code) return dataBit;
            }
            throw new InvalidParameterException("None supported DataBit code: " + code);
        }

        /**
         * Matches the constant name rather than the digit, so "height" gives 8 data bits but "8"
         * throws; fromString works this way in all four enums.
         */
        public static DataBit fromString(String value) {
            for (DataBit dataBit : values()) {
                if (dataBit.toString().equals(value)) return dataBit;
            }
            throw new InvalidParameterException("None supported DataBit code: " + value);
        }
    }

    public enum Parity {
        /**
         * The integer code is the value given to setSerialPortParams and the one-letter code is
         * the last field of the text form, e.g. odd is 1 and "o".
         */
        none(0, "n"), even(2, "e"), odd(1, "o"), mark(3, "m"), space(4, "s");
        private int code;
        private String strCode;

        Parity(int code, String strCode) {
            this.code = code;
            this.strCode = strCode;
        }

        public int toCode() {
            return code;
        }

        public String toStrCode() {
            return strCode;
        }

        public static Parity fromStrCode(String value) {
            for (Parity parity : values()) {
                if (parity.strCode.equals(value)) return parity;
            }
            throw new InvalidParameterException("None supported Parity value: " + value);
        }

        public static Parity fromCode(int code) {
            for (Parity parity : values()) {
                if (parity.code == code) return parity;
            }
            throw new InvalidParameterException("None supported Parity code: " + code);
        }

        public static Parity fromString(String value) {
            for (Parity parity : values()) {
                if (parity.toString().equals(value)) return parity;
            }
            throw new InvalidParameterException("None supported DataBit code: " + value);
        }
    }

    public enum StopBit {
        /**
         * One and a half stop bits has code 3, not a fraction, because the integer code is what
         * setSerialPortParams receives; only the text form uses 1.5.
         */
        one(1), oneAndHalf(3), two(2);
        private int code;

        StopBit(int code) {
            this.code = code;
        }

        public int toCode() {
            return code;
        }

        public String toStrCode() {
            switch (this) {
                case one:
                    return "1";
                case oneAndHalf:
                    return Float.toString(1.5F);
                case two:
                    return "2";
                default:
                    return "1";
            }
        }

        /**
         * Compares the parsed float numerically, so "1", "1.0" and "2.0" are all accepted, and 1.5
         * is exactly representable so "1.5" matches; a non-numeric value throws
         * NumberFormatException from Float.valueOf.
         */
        public static StopBit fromStrCode(String value) {
            if (Float.valueOf(value) == 1) return one;
            else if (Float.valueOf(value) == 1.5) return oneAndHalf;
            else if (Float.valueOf(value) == 2) return two;
            else throw new InvalidParameterException("None supported StopBit value: " + value);
        }

        public static StopBit fromCode(int code) {
            for (StopBit stopBit : values()) {
                if (stopBit.code == code) return stopBit;
            }
            throw new InvalidParameterException("None supported StopBit code: " + code);
        }

        public static StopBit fromString(String value) {
            for (StopBit stopBit : values()) {
                if (stopBit.toString().equals(value)) return stopBit;
            }
            throw new InvalidParameterException("None supported DataBit code: " + value);
        }
    }

    /**
     * Uses the SerialPort output flow-control constants as codes and readable names such as
     * "Hardware" as text codes; toStrCode writes the text code in brackets.
     */
    public enum FlowControl {
        none(SerialPort.FLOWCONTROL_NONE, "none"),
        rtscts(SerialPort.FLOWCONTROL_RTSCTS_OUT, "Hardware"),
        xonxoff(SerialPort.FLOWCONTROL_XONXOFF_OUT, "XonXoff");
        private int code;
        private String strCode;

        FlowControl(int code, String strCode) {
            this.code = code;
            this.strCode = strCode;
        }

        public int toCode() {
            return code;
        }

        public String toStrCode() {
            return strCode;
        }

        public static FlowControl fromStrCode(String value) {
            for (FlowControl flowControl : values()) {
                if (flowControl.strCode.equals(value)) return flowControl;
            }
            throw new InvalidParameterException("None supported FlowControl value: " + value);
        }

        public static FlowControl fromCode(int code) {
            for (FlowControl flowControl : values()) {
                if (flowControl.code == code) return flowControl;
            }
            throw new InvalidParameterException("None supported FlowControl code: " + code);
        }

        public static FlowControl fromString(String value) {
            for (FlowControl flowControl : values()) {
                if (flowControl.toString().equals(value)) return flowControl;
            }
            throw new InvalidParameterException("None supported DataBit code: " + value);
        }
    }

    private String portName = "COM1";
    private int baudRate = 9600;
    private DataBit dataBit = DataBit.height;
    private Parity parity = Parity.none;
    private StopBit stopBit = StopBit.one;
    private FlowControl flowControl = FlowControl.none;

    public COMMSettings() {
    }

    public COMMSettings(String value) {
        this.fromStrCode(value);
    }

    /**
     * Converts the integer codes through each enum's fromCode, so an unsupported code throws
     * InvalidParameterException; flow control is not a parameter and keeps its default of none.
     */
    public COMMSettings(String portName, int baudRate, int dataBit, int stopBit, int parity) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBit = DataBit.fromCode(dataBit);
        this.stopBit = StopBit.fromCode(stopBit);
        this.parity = Parity.fromCode(parity);
    }

    public COMMSettings(String portName, int baudRate, DataBit dataBit, StopBit stopBit, Parity parity) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBit = dataBit;
        this.stopBit = stopBit;
        this.parity = parity;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public DataBit getDataBit() {
        return dataBit;
    }

    public void setDataBit(DataBit dataBit) {
        this.dataBit = dataBit;
    }

    public Parity getParity() {
        return parity;
    }

    public void setParity(Parity parity) {
        this.parity = parity;
    }

    public StopBit getStopBit() {
        return stopBit;
    }

    public void setStopBit(StopBit stopBit) {
        this.stopBit = stopBit;
    }

    /**
     * A null given to setFlowControl is replaced here by none and stored, so toStrCode and
     * openSerialPort never see null flow control.
     */
    public FlowControl getFlowControl() {
        if (flowControl == null) flowControl = FlowControl.none;
        return flowControl;
    }

    public void setFlowControl(FlowControl flowControl) {
        this.flowControl = flowControl;
    }

    @Override
    public String toString() {
        return this.toStrCode();
    }

    /**
     * @return 返回 COM1,9600,8,1,n[none] 形式字符串
     */
    public String toStrCode() {
        // Example: the defaults give "COM1,9600,8,1,n[none]"; stop bits are written before parity.
        return String.format("%s,%d,%s,%s,%s[%s]", portName, baudRate, dataBit.toStrCode(), stopBit.toStrCode(),
                parity.toStrCode(), getFlowControl().toStrCode());
    }

    /**
     * @param value 形式为：COM3,115200,8,1,n 的参数
     *              但是也可以是 COM3,115200 的简写形式
     */
    public void fromStrCode(String value) {
        // Resets data bits, stop bits and parity first so the two-part short form yields 8,1,n
        // instead of keeping values from an earlier call; port, baud rate and flow control are not
        // reset here.
        dataBit = DataBit.height;
        stopBit = StopBit.one;
        parity = Parity.none;
        String[] args = value.split(",");
        // The cases fall through on purpose: with five parts, case 5 sets parity, then cases 4 and
        // 3 set stop and data bits before the break, so "COM3,115200,8,1,n" gives 8 data bits, 1
        // stop bit and no parity; with three parts only data bits are parsed. Any other count of
        // parts throws.
        switch (args.length) {
            case 5:
                parity = Parity.fromStrCode(args[4]);
            case 4:
                stopBit = StopBit.fromStrCode(args[3]);
            case 3:
                dataBit = DataBit.fromStrCode(args[2]);
            case 2:
                break;
            default:
                throw new InvalidParameterException("invalid COMM setting: " + value);
        }
        // Port and baud rate are assigned last, so if a field fails to parse, the reset fields
        // stay at their defaults while port and baud rate keep their old values; e.g. "COM3,abc"
        // throws NumberFormatException here after the reset.
        baudRate = Integer.valueOf(args[1]);
        portName = args[0];
    }

    /**
     * 打开COM口，先检查端口是否为串口，
     * 然后设置端口参数和流控模式。
     *
     * @param timeout 打开端口的等待时间
     * @return 已打开的串口
     * @throws Exception
     */
    public SerialPort openSerialPort(int timeout) throws Exception {
        // 打开COM口,判定是否是串口.
        CommPortIdentifier portId = javax.comm.CommPortIdentifier.getPortIdentifier(getPortName());
        // getPortIdentifier already fails with NoSuchPortException for unknown names; this check
        // also rejects ports that exist but are not serial.
        if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
            throw new Exception("Invalid port type: serial port required");
        }

        //open函数，会打开端口。
        SerialPort serialPort = (SerialPort) portId.open(this.getClass().getCanonicalName(),
                (int) timeout);

        // open has already acquired the port, with this class's canonical name as owner and the
        // timeout in milliseconds, so any failure below must release it.
        try {
            // 波特率、数据位、停止位和校验方式
            serialPort.setSerialPortParams(getBaudRate(),
                    getDataBit().toCode(),
                    getStopBit().toCode(),
                    getParity().toCode());

            // 输入和输出的流控模式，有none,RTS/CTS,XON/XOFF三种
            serialPort.setFlowControlMode(getFlowControl().toCode());
        } catch (Exception e) {
            // Closing before rethrowing keeps a half-configured port from staying held; on success
            // the caller owns the returned port and must close it.
            serialPort.close();
            throw e;
        }
        return serialPort;
    }
}
