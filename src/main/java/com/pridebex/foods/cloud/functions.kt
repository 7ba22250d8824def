/*
 * Declares one memberless open class, which other classes may subclass.
 */
package com.pridebex.foods.cloud

open class functions
