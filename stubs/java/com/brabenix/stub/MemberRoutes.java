package com.brabenix.stub;

/** Routes of the backend stand-in: posts/square, post detail with contact cards, my posts, publish, profile. */
class MemberRoutes {

    static void register(Backend b) {
    }
}
