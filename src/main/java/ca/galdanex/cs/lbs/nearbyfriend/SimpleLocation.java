/*
 * Holds an integer x/y point in a plane, given directly or mapped from longitude and latitude in
 * degrees.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

class SimpleLocation {
	int y;
	int x;

	SimpleLocation(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	SimpleLocation(final double longitude,
			final double latitude) {
		// simplified mapping of long/lat to x/y
		// in a plane
		this.y = (int)((90.0 + latitude) * 111133);
		double max_radius = 6378050.0;
		double max_difference = 111320.0;
		double difference = 3.14159 * max_radius * 
			Math.cos(latitude / 180.0 * 3.14159) / 180.0;
		this.x = (int)(longitude * difference + 
				180.0 * max_difference);
	}

	int getX() {
		return this.x;
	}

	int getY() {
		return this.y;
	}
}
