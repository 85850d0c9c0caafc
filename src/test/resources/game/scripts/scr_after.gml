///scr_after()
/**
 * \brief Runs last.
 */
