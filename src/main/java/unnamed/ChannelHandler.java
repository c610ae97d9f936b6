package unnamed;

import com.example.cide_x_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The handler of one of the activity's channels: 0 security, 1 notifications, 2 voice.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {

    public final MainActivity activity;
    public final int channel;

    public ChannelHandler(MainActivity activity, int channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (channel) {
                case 0:
                    MainActivity.handleSecurityMethodCall(activity, call, result);
                    break;
                case 1:
                    MainActivity.handleNotificationMethodCall(activity, call, result);
                    break;
                case 2:
                    MainActivity.handleVoiceMethodCall(activity, call, result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception exception) {
            // An exception that escapes a handler is answered as the embedding answers one: an
            // "error" with the exception's message.
            result.error("error", exception.getMessage(), null);
        }
    }
}
