/*
 * Defers a MainActivity call that takes three strings: kind 0 runs runVerifyEmailCode and any
 * other value runs runRegisterAccount, both receiving firstText, secondText and thirdText in
 * constructor order.
 */
package com.dalbetor.mobile;

public final class StringArgsRunnable
    implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String firstText;
    public final String secondText;
    public final String thirdText;

    public StringArgsRunnable(
        final MainActivity activity,
        final String first,
        final String second,
        final String third,
        final int kind
    ) {
        this.kind = kind;
        this.activity = activity;
        this.firstText = first;
        this.secondText = second;
        this.thirdText = third;
    }

    @Override
    public void run() {
        // No value is checked or changed here; null strings reach the chosen method as given.
        switch (kind) {
            case 0:
                MainActivity.runVerifyEmailCode(activity, firstText, secondText, thirdText);
                break;
            default:
                MainActivity.runRegisterAccount(activity, firstText, secondText, thirdText);
                break;
        }
    }
}
