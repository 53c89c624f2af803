package com.applovin.impl.sdk.task;

/** Stand-in for the ad SDK's setting keys, as the task pieces read them; ids follow this order. */
class SettingKeys {
    /** baseUrl, backupBaseUrl: what UrlHelper puts before an endpoint (blank: the endpoint is the url). */
    static final SettingKey<String> bW = new SettingKey<>("bW", ""), cB = new SettingKey<>("cB", ""),
            dB = new SettingKey<>("dB", ""), dC = new SettingKey<>("dC", ""),
            dE = new SettingKey<>("dE", ""), dF = new SettingKey<>("dF", ""),
            baseUrl = new SettingKey<>("baseUrl", ""), backupBaseUrl = new SettingKey<>("backupBaseUrl", "");
    /** Stored as j: retries; m: timeout (ms); q: retry delay (ms); dQ: response cache size. */
    static final SettingKey<Integer> ca = new SettingKey<>("ca", 0), cb = new SettingKey<>("cb", 0),
            cJ = new SettingKey<>("cJ", 0), cK = new SettingKey<>("cK", 0),
            cL = new SettingKey<>("cL", 0), cN = new SettingKey<>("cN", 0),
            dA = new SettingKey<>("dA", 0), cP = new SettingKey<>("cP", 0),
            cQ = new SettingKey<>("cQ", 0), T = new SettingKey<>("T", 0),
            bq = new SettingKey<>("bq", 0), br = new SettingKey<>("br", 0),
            bs = new SettingKey<>("bs", 0), aW = new SettingKey<>("aW", 0),
            bx = new SettingKey<>("bx", 0), by = new SettingKey<>("by", 0),
            bH = new SettingKey<>("bH", 0), bJ = new SettingKey<>("bJ", 0),
            bI = new SettingKey<>("bI", 0), retryAttempts = new SettingKey<>("j", 1),
            timeoutMillis = new SettingKey<>("m", 10000), retryDelayMillis = new SettingKey<>("q", 1000),
            responseCacheSize = new SettingKey<>("dQ", 100);
    static final SettingKey<Long> cu = new SettingKey<>("cu", 0L), cE = new SettingKey<>("cE", 0L),
            cI = new SettingKey<>("cI", 0L), dD = new SettingKey<>("dD", 0L),
            cD = new SettingKey<>("cD", 0L), cO = new SettingKey<>("cO", 0L);
    static final SettingKey<Boolean> ci = new SettingKey<>("ci", false), cj = new SettingKey<>("cj", false),
            dv = new SettingKey<>("dv", false), cf = new SettingKey<>("cf", false),
            af = new SettingKey<>("af", false), ak = new SettingKey<>("ak", false),
            ck = new SettingKey<>("ck", false), cl = new SettingKey<>("cl", false),
            cw = new SettingKey<>("cw", false), cx = new SettingKey<>("cx", false),
            cA = new SettingKey<>("cA", false), cM = new SettingKey<>("cM", false),
            S = new SettingKey<>("S", false), dG = new SettingKey<>("dG", false),
            cR = new SettingKey<>("cR", false), cS = new SettingKey<>("cS", false),
            cn = new SettingKey<>("cn", false), da = new SettingKey<>("da", false),
            db = new SettingKey<>("db", false), dc = new SettingKey<>("dc", false),
            dd = new SettingKey<>("dd", false), dh = new SettingKey<>("dh", false),
            dt = new SettingKey<>("dt", false), aU = new SettingKey<>("aU", false),
            aV = new SettingKey<>("aV", false), bp = new SettingKey<>("bp", false),
            U = new SettingKey<>("U", false), aP = new SettingKey<>("aP", false),
            aX = new SettingKey<>("aX", false), bw = new SettingKey<>("bw", false),
            bD = new SettingKey<>("bD", false), bF = new SettingKey<>("bF", false),
            bG = new SettingKey<>("bG", false), bM = new SettingKey<>("bM", false),
            bN = new SettingKey<>("bN", false), bO = new SettingKey<>("bO", false),
            bP = new SettingKey<>("bP", false), bV = new SettingKey<>("bV", false);
}
