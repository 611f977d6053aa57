/*
 * Stand-in for the engine's native libraries libstlport_shared.so and libjs.so, which are not in the
 * repo: NativeJS loads them before libnativejs.so, and nothing is called in them.
 */
int talritia_stand_in_empty;
