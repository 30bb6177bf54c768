package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for JPush, a cloud push service that can't be had here. It keeps this device's alias
 * and tags and hands a message to the app's listener through onMessage, in place of the cloud.
 */
public class JPushInterface {

    private static String alias;
    private static final Set<String> tags = new LinkedHashSet<>();
    private static MessageListener listener;

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        JPushInterface.tags.clear();
        JPushInterface.tags.addAll(tags);
    }

    public static void cleanTags(Context context, int sequence) {
        tags.clear();
    }

    public static String getAlias() {
        return alias;
    }

    public static Set<String> getTags() {
        return tags;
    }

    public static void setMessageListener(MessageListener listener) {
        JPushInterface.listener = listener;
    }

    /** A message arriving from the cloud. */
    public static void onMessage(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    public interface MessageListener {
        void onMessage(String message);
    }
}
