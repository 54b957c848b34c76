// Stand-in for the com.coolerfall.download library, which no registry here serves (see README).
package com.coolerfall.download;

public interface Logger {
    void log(String message);
}
