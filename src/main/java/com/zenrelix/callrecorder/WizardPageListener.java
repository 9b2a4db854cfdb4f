/*
 * Lets a wizard page pass up to three CheckedLimit results to its host.
 */
package com.zenrelix.callrecorder;

public interface WizardPageListener {
    public void onPageResult(CheckedLimit mic, CheckedLimit ci, CheckedLimit sticky);
}
