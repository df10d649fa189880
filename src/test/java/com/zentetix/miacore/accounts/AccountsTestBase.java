package com.zentetix.miacore.accounts;

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Before;

/** Around each accounts test: a new process before it (the singletons that hold the last application's stores start again), the stand-in's reset after it. */
abstract class AccountsTestBase {

    @Before
    public void freshProcess() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void resetBackend() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }
}
