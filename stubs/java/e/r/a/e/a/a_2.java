/*
 * Stand-in for the image engine the app hands to the Matisse picker, beside the picker's own
 * stand-in: the system picker draws its own thumbnails, so the engine has nothing to do.
 */
package e.r.a.e.a;

public class a_2 {
}
