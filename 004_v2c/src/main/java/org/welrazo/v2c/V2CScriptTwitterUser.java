package org.welrazo.v2c;

/**
 *
 * Twitter ユーザの情報を保持するスクリプト用クラス。
 *
 */
public final class V2CScriptTwitterUser {
    private final long nID;
    private final String sUserName;
    private final String sName;

    /**
     * Twitter ユーザ情報を生成する。
     *
     * @param vTweetItem ツイートアイテム
     * @return Twitter ユーザ情報。ユーザ ID が無い場合 null。
     */
    static V2CScriptTwitterUser createInstance(final V2CTweetItem vTweetItem) {
        final long userID = vTweetItem.getUserID();

        // A user ID of zero or less means the tweet has no user, so null is returned instead of an
        // object.
        if (userID <= 0) return null;

        final String userName = vTweetItem.getUserName();
        final String name = vTweetItem.getNameString();

        return new V2CScriptTwitterUser(userID, userName, name);
    }

    /**
     * Twitter ユーザ情報のインスタンスを生成する。
     *
     * @param nID ユーザ ID
     * @param sUserName アカウント名
     * @param sName 表示名
     */
    private V2CScriptTwitterUser(final long nID, final String sUserName, final String sName) {
        this.nID = nID;
        this.sUserName = sUserName;
        this.sName = sName;
    }

    /**
     * Twitter ユーザ ID を返す。
     *
     * @return Twitter ユーザ ID
     */
    public Long getId() {
        // Boxes the stored ID on each call. The fields are final, so the values never change after
        // creation.
        return new Long(nID);
    }

    /**
     * Twitter ユーザのアカウント名を返す。
     *
     * @return Twitter ユーザのアカウント名
     */
    public String getUserName() {
        return sUserName;
    }

    /**
     * Twitter ユーザ表示名を返す。
     *
     * @return Twitter ユーザ表示名
     */
    public String getName() {
        return sName;
    }
}
