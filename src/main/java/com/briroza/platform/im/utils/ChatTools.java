package com.briroza.platform.im.utils;

public class ChatTools {

    /** The chat the user has open (user or room id), null when none. */
    public static String currentChat;

    public static void leaveChat() {
        currentChat = null;
    }
}
