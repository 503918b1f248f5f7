package com.fenlerel.msdict.device;

/** The registration screens' helper for their dialogs; the about screen holds one, unset. */
public class DialogHelper {
}
