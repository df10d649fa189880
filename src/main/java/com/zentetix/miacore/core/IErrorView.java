package com.zentetix.miacore.core;

import android.app.ProgressDialog;
import android.view.View;

/**
 * A screen that reports load failures and missing connectivity.
 */
public interface IErrorView {

    void handleExceptions(View eView, ProgressDialog loadingDialog, String errorType);

    void showAlertDialog();

    void showAlertDialog2();

    void showAlertBoxForWIFI();

    void showOfflineToast();

    void showOfflineToast3();
}
