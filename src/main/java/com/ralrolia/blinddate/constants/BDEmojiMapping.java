package com.ralrolia.blinddate.constants;

import com.ralrolia.blinddate.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The emoji text codes that the chat sends, each with the drawable shown in its place. The map is
 * built once; its order is the emoji keyboard's order.
 */
public class BDEmojiMapping {

    private static HashMap<String, Integer> emojiMap;

    public static HashMap<String, Integer> getEmojiMap() {
        if (emojiMap == null) {
            HashMap<String, Integer> map = new LinkedHashMap<>();
            map.put(":)", R.drawable.emoji_smile);
            map.put(":D", R.drawable.emoji_laugh);
            map.put(";)", R.drawable.emoji_wink);
            map.put(":P", R.drawable.emoji_tongue);
            map.put(":(", R.drawable.emoji_sad);
            map.put(":'(", R.drawable.emoji_cry);
            map.put(">:(", R.drawable.emoji_angry);
            map.put(":O", R.drawable.emoji_surprised);
            map.put(":*", R.drawable.emoji_kiss);
            map.put("<3", R.drawable.emoji_heart);
            map.put("(y)", R.drawable.emoji_thumbs_up);
            map.put("B-)", R.drawable.emoji_cool);
            map.put(":|", R.drawable.emoji_neutral);
            emojiMap = map;
        }
        return emojiMap;
    }
}
