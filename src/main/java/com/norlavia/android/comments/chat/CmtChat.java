package com.norlavia.android.comments.chat;

import com.norlavia.android.comments.entity.CmtChatComment;
import com.norlavia.android.comments.entity.CmtChatNewComment;

/**
 * Static facade of the chat: the chat manager, the realtime socket (over http) and the authority
 * of the comments provider.
 */
public class CmtChat {

    private static Config config;

    public static class Config {
        private final ChatManager chatManager;
        private final CmtSocket socket;
        private final String providerAuthority;

        private Config(ConfigBuilder builder) {
            chatManager = builder.chatManager;
            socket = builder.enableSocket ? new CmtSocket(builder.dev, false, builder.enableLogging) : null;
            providerAuthority = builder.providerAuthority;
        }
    }

    public static class ConfigBuilder {
        private ChatManager chatManager;
        private boolean enableSocket;
        private boolean dev;
        private boolean enableLogging;
        private String providerAuthority;

        public ConfigBuilder chatManager(ChatManager chatManager) {
            this.chatManager = chatManager;
            return this;
        }

        public ConfigBuilder enableSocket(boolean enableSocket) {
            this.enableSocket = enableSocket;
            return this;
        }

        public ConfigBuilder dev(boolean dev) {
            this.dev = dev;
            return this;
        }

        public ConfigBuilder enableLogging(boolean enableLogging) {
            this.enableLogging = enableLogging;
            return this;
        }

        public ConfigBuilder providerAuthority(String providerAuthority) {
            this.providerAuthority = providerAuthority;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }

    /**
     * The chat manager gets the socket's comments, so live comments reach its listeners.
     */
    public static void config(Config config) {
        CmtChat.config = config;
        if (config.socket != null) config.socket.registerListener(config.chatManager);
    }

    public static CmtSocket socket() {
        return config.socket;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CmtChatComment, N extends CmtChatNewComment> ChatManager<T, N> getChatManager() {
        return config.chatManager;
    }

    static String getProviderAuthority() {
        return config.providerAuthority;
    }
}
