package com.alibaba.sdk.android.push;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Alibaba Cloud's push service, a cloud service that can't be had here. It keeps
 * this device's alias and tag bindings and hands a message to the app's listener through
 * onMessage, in place of the cloud.
 */
public class CloudPushService {

    private static final CloudPushService INSTANCE = new CloudPushService();
    private final Set<String> aliases = new LinkedHashSet<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private MessageListener listener;

    public static CloudPushService getInstance() {
        return INSTANCE;
    }

    public void addAlias(String alias) {
        aliases.add(alias);
    }

    /** Removes the alias, or every alias for null. */
    public void removeAlias(String alias) {
        if (alias == null) {
            aliases.clear();
        } else {
            aliases.remove(alias);
        }
    }

    public void bindTag(String[] tags) {
        this.tags.addAll(Arrays.asList(tags));
    }

    public void unbindTag(String[] tags) {
        this.tags.removeAll(Arrays.asList(tags));
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /** A message arriving from the cloud. */
    public void onMessage(String title, String content) {
        if (listener != null) {
            listener.onMessage(title, content);
        }
    }

    public interface MessageListener {
        void onMessage(String title, String content);
    }
}
