package com.cybemex.conv.util;

import java.io.File;

/**
 *  Interface used by MemoFormatter to create license messages
 *
 */

public interface Exporter {

    String getLabel();

    String getDefaultSuffix();

    int countExtras(int daysLeft);

    String getPrefix(String code);

    String getDetail(String mailId);

    String getFallback();

    void convert(File f);

    void convertTo(File f, File f2);


}
