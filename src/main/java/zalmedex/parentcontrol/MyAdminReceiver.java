package zalmedex.parentcontrol;

import android.app.admin.DeviceAdminReceiver;

// This is the class that hooks Device Admin API into the app so that we can make use of the app for having control on the phone
public class MyAdminReceiver extends DeviceAdminReceiver {
}
