package com.ge.med.StdAnno;

/** class to handle getting Marker description based on coordinates */
public class Marker {
	private float coord [] = new float[3];
	private float oppositeCoord [] = new float[3];
	private String axisChar [] = new String[3];
	private String oppositeAxisChar [] = new String[3];

	public Marker() {
		axisChar [0] = "R";
		axisChar [1] = "A";
		axisChar [2] = "S";

		oppositeAxisChar [0] = "L";
		oppositeAxisChar [1] = "P";
		oppositeAxisChar [2] = "I";
	}

	public void setCoord ( float x, float y, float z ) {
		coord[0] = x;
		coord[1] = y;
		coord[2] = z;
	}

	public void setOppositeCoord ( float x, float y, float z ) {
		oppositeCoord[0] = x;
		oppositeCoord[1] = y;
		oppositeCoord[2] = z;
	}

	public String getMarker() {

		String coordDescr = "" ;
		/* order the axis indices by extent: x largest, y middle, z smallest */
		float xMag = 0;
		float yMag = 0;
		float zMag = 0;
		int x = 0;
		int y = 0;
		int z = 0;

		xMag = Math.abs ( coord[0] - oppositeCoord[0] );
		yMag = Math.abs ( coord[1] - oppositeCoord[1] );
		zMag = Math.abs ( coord[2] - oppositeCoord[2] );

		// Ties go to the else branch, so when xMag equals yMag the y axis ranks first.
		if ( xMag > yMag ) {
			if ( xMag > zMag ) {
				x = 0;
				if ( yMag > zMag ) {
					y = 1;
					z = 2;
				}
				else {
					y = 2;
					z = 1;
				}
			}
			else {
				x = 2;
				y = 0;
				z = 1;
			}
		}
		else {
			if ( yMag > zMag ) {
				x = 1;
				if ( xMag > zMag ) {
					y = 0;
					z = 2;
				}
				else {
					y = 2;
					z = 0;
				}
			}
			else {
				x = 2;
				y = 1;
				z = 0;
			}
		}

		// Example: coord (5,3,0) and opposite (-5,-3,0) rank x, y, z and give "RA"; z adds no
		// letter because its span is not above 0.01.
		if ( Math.abs (coord[y] - oppositeCoord[y]) > 0.01  ) {// thickness maker

			if (coord[x] > oppositeCoord[x]) 
				coordDescr += axisChar [x];

			else 
				coordDescr += oppositeAxisChar [x];

			if (coord[y] > oppositeCoord[y]) 
				coordDescr = coordDescr + axisChar [y];

			else 
				coordDescr = coordDescr + oppositeAxisChar [y];

			if ( Math.abs (coord[z] - oppositeCoord[z]) > 0.01  ) {// thickness maker
				if (coord[z] > oppositeCoord[z]) 
					coordDescr = coordDescr + axisChar [z];

				else 
					coordDescr = coordDescr + oppositeAxisChar [z];
			}
		}
		else {
			// Example: coord (10,0,0) and opposite (-10,0,0) span only x, so the label is "R" and
			// then location 10, giving "R10".
			if (coord[x] > 0.01) 
				coordDescr += axisChar [x];
			else
				coordDescr += oppositeAxisChar [x];

			int location = (int) Math.abs ( coord[x]+0.5 ); 

			coordDescr = coordDescr + location;
		}

		return coordDescr ;
	}


}
