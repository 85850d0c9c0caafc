///scr_lerp(a, b, t)
/**
 * \brief Blends two values.
 */
return lerp(argument0, argument1, argument2);
