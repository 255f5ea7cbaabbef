package unnamed

/** A flow holding a current state that collectors get first and then each change of. */
interface wm : hs, xm
