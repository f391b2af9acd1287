package net.lorvinix.edge.eclipse;

import java.util.regex.Pattern;

final class Util {

    private Util() {}

    /**
     * 보이지 않는 제어·서식 문자(제어 문자, 폭 없는 문자, 방향 제어, 변형 선택자 등).
     */
    private static final Pattern INVISIBLE =
            Pattern.compile(
                "[\\u0000-\\u001f\\u007f-\\u009f\\u00ad\\u061c\\u115f\\u1160\\u180b-\\u180e\\u200b-\\u200f\\u2028\\u2029\\u202a-\\u202e\\u2060-\\u2069\\u3164\\ufe00-\\ufe0f\\ufeff\\uffa0]|[\\x{E0000}-\\x{E01EF}]");

    /**
     * 보여 줄 글로 다듬는다: 보이지 않는 글자와 마크업 토큰을 공백으로 바꾸고 maxLength 글자로 자른다.
     */
    static String txt(Object value, int maxLength) {
        final String s = value == null ? "" : String.valueOf(value);
        final String clean = INVISIBLE.matcher(s).replaceAll(" ")
                .replaceAll("[\\[\\]`]", " "); // 마크업 토큰(링크/코드) 깨짐 방지
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }

    /** 기본 300자. */
    static String txt(Object value) {
        return txt(value, 300);
    }

    /** 한국어 조사 '로'/'으로' 선택. */
    static String ro(String word) {
        if (word == null || word.isEmpty())
            return "로";
        final char c = word.charAt(word.length() - 1);
        if (c < 0xac00 || c > 0xd7a3)
            return "로";

        final int jong = (c - 0xac00) % 28;
        return jong == 0 || jong == 8 ? "로" : "으로"; // 받침 없음 또는 ㄹ 받침
    }

    /**
     * 루프백 호스트인지 — localhost, 127.0.0.1, [::1] 만 본다.
     */
    static boolean isLoopbackHost(String host) {
        return "localhost".equals(host) || "127.0.0.1".equals(host)
            || "[::1]".equals(host);
    }
}
