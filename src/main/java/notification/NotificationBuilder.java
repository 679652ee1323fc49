/*
 * Collects a notification's parts in public fields and builds it on the platform builder. The
 * small icon and the flags are set on the notification field itself, as on a plain Notification.
 */
package notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.app.PendingIntent;

import java.util.ArrayList;

public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    /**
     * Only this object's small icon and flags are used; build copies them onto the platform
     * notification.
     */
    public final Notification notification = new Notification();
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    /**
     * Passed to setPriority as it is; category may stay null.
     */
    public int priority;
    public String category;
    public ExpandedTextStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts text longer than 5120 characters, the most a notification keeps. */
    public static CharSequence formatText(CharSequence text) {
        // For example, 6000 characters come back as the first 5120, shorter text comes back as it
        // is, and null passes through.
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void setStyle(ExpandedTextStyle style) {
        this.style = style;
    }

    public void setFlag(int flag, boolean on) {
        // Sets or clears only the given bits. For example, flags 0b0011 with flag 0b0010 turned
        // off give 0b0001.
        notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
    }

    public Notification build() {
        // Before Android O the channel id is not used, because the constructor without a channel
        // is taken.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon).setContentTitle(contentTitle).setContentText(contentText)
                .setContentIntent(contentIntent).setPriority(priority).setCategory(category);
        if (style != null) {
            // Only bigText is carried over from the style.
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        for (NotificationAction action : actions) {
            // Each action's icon is a framework drawable id, resolved against the context.
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, action.icon), action.title, action.intent).build());
        }
        Notification built = builder.build();
        // The bits are OR-ed in after build, so flags the platform builder set are kept alongside
        // those set through setFlag.
        built.flags |= notification.flags;
        return built;
    }
}
