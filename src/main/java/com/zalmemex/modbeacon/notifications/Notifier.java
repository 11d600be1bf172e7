package com.zalmemex.modbeacon.notifications;

import com.zalmemex.modbeacon.core.UpdateInfo;

import java.util.List;

/**
 * Contract for result outputs: notify receives the found updates, and enabled reports whether this
 * output is switched on.
 */
public interface Notifier {
    void notify(List<UpdateInfo> updates);
    boolean enabled();
}
