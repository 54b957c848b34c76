// Stand-in for the com.coolerfall.download library, which no registry here serves (see README).
package com.coolerfall.download;

public enum Priority {
    LOW, NORMAL, HIGH
}
