/*
 * Declares one setter that takes a DeviceInfo as its listener.
 */
package schedule;

import device.DeviceInfo;

public interface ScheduleSource {
    void setListener(DeviceInfo listener);
}
