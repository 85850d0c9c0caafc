///scr_move(x, y)
/**
 * \brief Moves the instance.
 * \param x {real} Target x.
 * \param y {real} Target y.
 * \return {bool} Whether it moved.
 * \note Ignores walls.
 * \see scr_clamp
 * \see scr_lerp
 */
x = argument0;
y = argument1;
return true;
