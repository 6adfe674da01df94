/*
 * Device kinds, each carrying a fixed integer code: SP is 1 and PC is 2.
 */
package jp.co.renrevia.integralcore.enums;

public enum DEVICE_TYPE {
    SP(1),
    PC(2);

    public int value;
    DEVICE_TYPE(int value) {
        this.value = value;
    }
}
