package org.welrazo.v2c;

/**
 * Twitterクライアント（ツイートの source に対する NG）
 */
public class V2CNGTwitterClient extends V2CNGWord {
	static final String sNGClientKey = "ThreadView.NGTwitterClient:";

	// プロパティに保持されたインスタンスがあればそれを返し、なければ生成する
	static V2CNGTwitterClient getOrCreateNGClient(V2CProperty vP) {
		// The instance cached in the property is reused, so every set shares one list per
		// property.
		var o = vP.getTransient(V2CNGTwitterClient.class);
		if (o instanceof V2CNGTwitterClient) {
			return (V2CNGTwitterClient)o;
		} else {
			return new V2CNGTwitterClient(vP);
		}
	}

	public V2CNGTwitterClient(V2CProperty vP) {
		super(vP, sNGClientKey, null, "NGクライアント");
	}

}
