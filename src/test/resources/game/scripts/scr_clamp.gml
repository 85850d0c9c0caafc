///scr_clamp(val, lo, hi)
/**
 * \brief Clamps a value.
 * \param val {real} The value.
 * \param lo {real} The lower bound.
 * \param hi {real} The upper bound.
 */
return clamp(argument0, argument1, argument2);
