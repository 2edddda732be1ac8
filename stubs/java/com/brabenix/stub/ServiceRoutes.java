package com.brabenix.stub;

/** Routes of the backend stand-in: material + SVIP apply, pay, feedback, messages/chat. */
class ServiceRoutes {

    static void register(Backend b) {
    }
}
