package com.dravotec.ctmobile;

import com.teldefen.mdinativeshelllib.NativeShellActivity;

/**
 * The CT app's main screen: the native web shell.
 */
public class MainActivity extends NativeShellActivity
{
}
