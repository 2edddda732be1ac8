package com.brabenix.stub;

/** Routes of the backend stand-in: every /api/admin/... endpoint. */
class AdminRoutes {

    static void register(Backend b) {
    }
}
