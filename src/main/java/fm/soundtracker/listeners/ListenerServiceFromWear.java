package fm.soundtracker.listeners;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerServiceFromWear extends WearableListenerService {
    
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("ListenerServiceFromWear", "onMessageReceived "
                + messageEvent.getPath());
        if (messageEvent.getPath().startsWith("soundtracker://")) {
            Intent intent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(messageEvent.getPath()));
            // A Service context needs a new task to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
