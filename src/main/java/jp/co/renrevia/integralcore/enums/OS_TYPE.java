/*
 * Operating system kinds with integer codes: IOS is 1 and ANDROID is 2.
 */
package jp.co.renrevia.integralcore.enums;

public enum OS_TYPE {
    IOS(1),
    ANDROID(2);

    public int value;

    OS_TYPE(int value) {
        this.value = value;
    }
}
