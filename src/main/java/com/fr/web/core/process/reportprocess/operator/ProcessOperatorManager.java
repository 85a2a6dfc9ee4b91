package com.fr.web.core.process.reportprocess.operator;

/** Makes operators and expands keys to users. PLACEHOLDER: filled by issue 4. */
public class ProcessOperatorManager {

    public static ProcessOperator createOperator(String operator) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static long[] getAllUserId(String key) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static int getOperatorType(String key) {
        throw new UnsupportedOperationException("issue 4");
    }
}
