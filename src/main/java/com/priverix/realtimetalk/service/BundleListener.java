/*
 * Callback that hands a single Android Bundle to its implementer.
 */
package com.priverix.realtimetalk.service;

import android.os.Bundle;

public interface BundleListener {
    void accept(Bundle bundle);
}
