// Stand-in for Google Play billing's Purchase: the billing stand-in never makes one (it answers unpaid).
package com.dorronor.hellocrayon.util;

public class Purchase {
}
