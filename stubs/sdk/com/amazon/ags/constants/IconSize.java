// Stand-in for Amazon GameCircle's IconSize.
package com.amazon.ags.constants;

public enum IconSize { LARGE }
