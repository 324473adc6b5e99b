/*
 * Plain-float matrix and projection helpers for OpenGL ES code, working on 16-element column-major
 * arrays where element [col * 4 + row] holds one matrix cell. The general multiply and the
 * adjugate-based invert4x4 feed gluUnProject and the Unprojector constructors, which invert
 * projection * model. gluProject goes the other way, applying model then projection to a point and
 * mapping it into viewport pixels. Unprojector keeps one inverted matrix plus the viewport, so
 * repeated window-to-object conversions skip the inversion, and it can intersect a pick ray with a
 * plane of fixed x, y or z. Results go into caller-supplied output arrays.
 */
package com.welronix.ui.gl;

import com.welronix.util.Point;

/**
 * This class holds all the free, non-GL functions we need. They don't exist in GLES.
 *
 */
public class GLUtils {
	// column-major multiply
	public static void multiply4x4_4x4(float[] m1, float[] m2, float[] result) {
		// Computes result = m1 * m2, each cell being a row of m1 dotted with a column of m2; for
		// example result[4] is row 0 of m1 against column 1 of m2. result must be a separate array
		// from m1 and m2, because cells are written while later cells still read the inputs. With
		// m1 the identity, result equals m2.
		result[0] = m1[0] * m2[0] + m1[4] * m2[1] + m1[8] * m2[2]
				+ m1[12] * m2[3];
		result[1] = m1[1] * m2[0] + m1[5] * m2[1] + m1[9] * m2[2]
				+ m1[13] * m2[3];
		result[2] = m1[2] * m2[0] + m1[6] * m2[1] + m1[10] * m2[2]
				+ m1[14] * m2[3];
		result[3] = m1[3] * m2[0] + m1[7] * m2[1] + m1[11] * m2[2]
				+ m1[15] * m2[3];

		result[4] = m1[0] * m2[4] + m1[4] * m2[5] + m1[8] * m2[6]
				+ m1[12] * m2[7];
		result[5] = m1[1] * m2[4] + m1[5] * m2[5] + m1[9] * m2[6]
				+ m1[13] * m2[7];
		result[6] = m1[2] * m2[4] + m1[6] * m2[5] + m1[10] * m2[6]
				+ m1[14] * m2[7];
		result[7] = m1[3] * m2[4] + m1[7] * m2[5] + m1[11] * m2[6]
				+ m1[15] * m2[7];

		result[8] = m1[0] * m2[8] + m1[4] * m2[9] + m1[8] * m2[10]
				+ m1[12] * m2[11];
		result[9] = m1[1] * m2[8] + m1[5] * m2[9] + m1[9] * m2[10]
				+ m1[13] * m2[11];
		result[10] = m1[2] * m2[8] + m1[6] * m2[9] + m1[10] * m2[10]
				+ m1[14] * m2[11];
		result[11] = m1[3] * m2[8] + m1[7] * m2[9] + m1[11] * m2[10]
				+ m1[15] * m2[11];

		result[12] = m1[0] * m2[12] + m1[4] * m2[13] + m1[8] * m2[14]
				+ m1[12] * m2[15];
		result[13] = m1[1] * m2[12] + m1[5] * m2[13] + m1[9] * m2[14]
				+ m1[13] * m2[15];
		result[14] = m1[2] * m2[12] + m1[6] * m2[13] + m1[10] * m2[14]
				+ m1[14] * m2[15];
		result[15] = m1[3] * m2[12] + m1[7] * m2[13] + m1[11] * m2[14]
				+ m1[15] * m2[15];
	}

	// multiplies proj*model*<vector>
	// the 4th row of the mvmatrix will always be 0 0 0 1
	public static void multiplyProjModelView(float[] proj, float[] mv,
			float[] result) {
		// Only proj cells 0, 5, 8, 9, 10, 11 and 12 to 15 are read, so every other projection cell
		// is taken as zero, as in a typical frustum or orthographic matrix. Those cells must
		// really be zero for the result to equal proj * mv.
		result[0] = proj[0] * mv[0] + proj[8] * mv[2];
		result[1] = proj[5] * mv[1] + proj[9] * mv[2];
		result[2] = proj[10] * mv[2];
		result[3] = proj[11] * mv[2];
		result[4] = proj[0] * mv[4] + proj[8] * mv[6];
		result[5] = proj[5] * mv[5] + proj[9] * mv[6];
		result[6] = proj[10] * mv[6];
		result[7] = proj[11] * mv[6];
		result[8] = proj[0] * mv[8] + proj[8] * mv[10];
		result[9] = proj[5] * mv[9] + proj[9] * mv[10];
		result[10] = proj[10] * mv[10];
		result[11] = proj[11] * mv[10];
		// mv[15] is taken as 1, so proj's fourth column is added once to the translation column.
		result[12] = proj[0] * mv[12] + proj[8] * mv[14] + proj[12];
		result[13] = proj[5] * mv[13] + proj[9] * mv[14] + proj[13];
		result[14] = proj[10] * mv[14] + proj[14];
		result[15] = proj[11] * mv[14] + proj[15];
	}

	// multiplies two modelview matrices together
	// assumes the 4th row of each is 0 0 0 1
	public static void mutltipyModelViewModelView(float[] mv1, float[] mv2,
			float[] result) {
		// Only the upper 3x3 block and the translation column of each input are read, and result
		// must not be the same array as mv1 or mv2.
		result[0] = mv1[0] * mv2[0] + mv1[4] * mv2[1] + mv1[8] * mv2[2];
		result[1] = mv1[1] * mv2[0] + mv1[5] * mv2[1] + mv1[9] * mv2[2];
		result[2] = mv1[2] * mv2[0] + mv1[6] * mv2[1] + mv1[10] * mv2[2];
		// The bottom row is written as the constant 0 0 0 1 rather than computed, so the product
		// keeps the affine form the callers assume.
		result[3] = 0;

		result[4] = mv1[0] * mv2[4] + mv1[4] * mv2[5] + mv1[8] * mv2[6];
		result[5] = mv1[1] * mv2[4] + mv1[5] * mv2[5] + mv1[9] * mv2[6];
		result[6] = mv1[2] * mv2[4] + mv1[6] * mv2[5] + mv1[10] * mv2[6];
		result[7] = 0;

		result[8] = mv1[0] * mv2[8] + mv1[4] * mv2[9] + mv1[8] * mv2[10];
		result[9] = mv1[1] * mv2[8] + mv1[5] * mv2[9] + mv1[9] * mv2[10];
		result[10] = mv1[2] * mv2[8] + mv1[6] * mv2[9] + mv1[10] * mv2[10];
		result[11] = 0;

		// The new translation is mv1's 3x3 part applied to mv2's translation, plus mv1's own
		// translation.
		result[12] = mv1[0] * mv2[12] + mv1[4] * mv2[13] + mv1[8] * mv2[14]
				+ mv1[12];
		result[13] = mv1[1] * mv2[12] + mv1[5] * mv2[13] + mv1[9] * mv2[14]
				+ mv1[13];
		result[14] = mv1[2] * mv2[12] + mv1[6] * mv2[13] + mv1[10] * mv2[14]
				+ mv1[14];
		result[15] = 1;
	}

	// writes the adjugate of m into inv; the 1/det scale is left out
	public static boolean invert4x4(float[] m, float[] inv) {
		float det;

		// tempMat holds twelve 2x2 minors. Even indices come from rows 0 and 1 and odd indices
		// from rows 2 and 3, and each even/odd pair covers complementary columns; for example
		// tempMat[0] is columns 0 and 1 on top and tempMat[1] is columns 2 and 3 below.
		float[] tempMat = new float[16];
		tempMat[0] = m[0] * m[5] - m[4] * m[1];
		tempMat[1] = m[10] * m[15] - m[14] * m[11];
		tempMat[2] = m[0] * m[9] - m[8] * m[1];
		tempMat[3] = m[6] * m[15] - m[14] * m[7];
		tempMat[4] = m[0] * m[13] - m[12] * m[1];
		tempMat[5] = m[6] * m[11] - m[10] * m[7];

		tempMat[6] = m[4] * m[9] - m[8] * m[5];
		tempMat[7] = m[2] * m[15] - m[14] * m[3];
		tempMat[8] = m[4] * m[13] - m[12] * m[5];
		tempMat[9] = m[2] * m[11] - m[10] * m[3];
		tempMat[10] = m[8] * m[13] - m[12] * m[9];
		tempMat[11] = m[2] * m[7] - m[6] * m[3];

		// The determinant is the Laplace expansion over the first two rows: each top minor times
		// its complementary bottom minor, with the sign of its column pair.
		det = tempMat[0] * tempMat[1] - tempMat[2] * tempMat[3] + tempMat[4]
				* tempMat[5] + tempMat[6] * tempMat[7] - tempMat[8]
				* tempMat[9] + tempMat[10] * tempMat[11];

		// Only an exactly zero determinant is rejected, leaving inv untouched; nearly singular
		// matrices still return true.
		if (det == 0) {
			return false;
		}

		// Each cell is a cofactor built from one entry of m and three minors. The missing 1/det
		// factor does not matter to the callers here, which divide by the transformed w and so
		// cancel any common scale. inv must not be the same array as m, since m is still read
		// after inv cells are written.
		inv[0] = m[5] * tempMat[1] - m[9] * tempMat[3] + m[13] * tempMat[5];
		inv[1] = -m[1] * tempMat[1] + m[9] * tempMat[7] - m[13] * tempMat[9];
		inv[2] = m[1] * tempMat[3] - m[5] * tempMat[7] + m[13] * tempMat[11];
		inv[3] = -m[1] * tempMat[5] + m[5] * tempMat[9] - m[9] * tempMat[11];

		inv[4] = -m[4] * tempMat[1] + m[8] * tempMat[3] - m[12] * tempMat[5];
		inv[5] = m[0] * tempMat[1] - m[8] * tempMat[7] + m[12] * tempMat[9];
		inv[6] = -m[0] * tempMat[3] + m[4] * tempMat[7] - m[12] * tempMat[11];
		inv[7] = m[0] * tempMat[5] - m[4] * tempMat[9] + m[8] * tempMat[11];

		inv[8] = m[7] * tempMat[10] - m[11] * tempMat[8] + m[15] * tempMat[6];
		inv[9] = -m[3] * tempMat[10] + m[11] * tempMat[4] - m[15] * tempMat[2];
		inv[10] = m[3] * tempMat[8] - m[7] * tempMat[4] + m[15] * tempMat[0];
		inv[11] = -m[3] * tempMat[6] + m[7] * tempMat[2] - m[11] * tempMat[0];

		inv[12] = -m[6] * tempMat[10] + m[10] * tempMat[8] - m[14] * tempMat[6];
		inv[13] = m[2] * tempMat[10] - m[10] * tempMat[4] + m[14] * tempMat[2];
		inv[14] = -m[2] * tempMat[8] + m[6] * tempMat[4] - m[14] * tempMat[0];
		inv[15] = m[2] * tempMat[6] - m[6] * tempMat[2] + m[10] * tempMat[0];

		return true;
	}

	public static boolean gluProject(float objx, float objy, float objz,
			float[] modelMatrix, float[] projMatrix, int[] viewport,
			float[] win_pos) {

		float[] in = new float[4];

		// The object point, with w = 1, times the model matrix gives eye coordinates.
		in[0] = objx * modelMatrix[0] + objy * modelMatrix[4] + objz
				* modelMatrix[8] + modelMatrix[12];
		in[1] = objx * modelMatrix[1] + objy * modelMatrix[5] + objz
				* modelMatrix[9] + modelMatrix[13];
		in[2] = objx * modelMatrix[2] + objy * modelMatrix[6] + objz
				* modelMatrix[10] + modelMatrix[14];
		in[3] = objx * modelMatrix[3] + objy * modelMatrix[7] + objz
				* modelMatrix[11] + modelMatrix[15];

		float[] out = new float[4];

		// Eye coordinates times the projection give clip coordinates.
		out[0] = in[0] * projMatrix[0] + in[1] * projMatrix[4] + in[2]
				* projMatrix[8] + in[3] * projMatrix[12];
		out[1] = in[0] * projMatrix[1] + in[1] * projMatrix[5] + in[2]
				* projMatrix[9] + in[3] * projMatrix[13];
		out[2] = in[0] * projMatrix[2] + in[1] * projMatrix[6] + in[2]
				* projMatrix[10] + in[3] * projMatrix[14];
		out[3] = in[0] * projMatrix[3] + in[1] * projMatrix[7] + in[2]
				* projMatrix[11] + in[3] * projMatrix[15];

		// A clip w of exactly zero cannot be divided, so false is returned and win_pos is left
		// untouched.
		if (out[3] == 0.0f)
			return false;

		out[0] /= out[3];
		out[1] /= out[3];
		out[2] /= out[3];

		// Maps normalized coordinates from -1..1 to viewport pixels and depth to 0..1; with
		// viewport {0, 0, 800, 600}, x 0.5 gives 0 + 800 * 1.5 * 0.5 = 600.
		win_pos[0] = viewport[0] + viewport[2] * (out[0] + 1) * 0.5f;
		win_pos[1] = viewport[1] + viewport[3] * (out[1] + 1) * 0.5f;
		win_pos[2] = (out[2] + 1) * 0.5f;

		return true;
	}

	public static boolean gluUnProject(float winx, float winy, float winz,
			float[] modelMatrix, float[] projMatrix, int[] viewport,
			float[] objCoords) {

		float[] project_inv = new float[16];
		float[] project = new float[16];

		// Inverting projection * model as one matrix maps window coordinates straight back to
		// object space.
		multiply4x4_4x4(projMatrix, modelMatrix, project);

		if (!invert4x4(project, project_inv)) {
			return false;
		}

		float[] in = new float[4];
		float[] out = new float[4];

		// Reverses the viewport mapping: with viewport {0, 0, 800, 600}, winx 600 gives 600 / 800
		// * 2 - 1 = 0.5, and winz 0 gives -1.
		in[0] = (winx - viewport[0]) / viewport[2] * 2 - 1.0f;
		in[1] = (winy - viewport[1]) / viewport[3] * 2 - 1.0f;
		in[2] = 2 * winz - 1.0f;
		in[3] = 1;

		out[0] = in[0] * project_inv[0] + in[1] * project_inv[4] + in[2]
				* project_inv[8] + in[3] * project_inv[12];
		out[1] = in[0] * project_inv[1] + in[1] * project_inv[5] + in[2]
				* project_inv[9] + in[3] * project_inv[13];
		out[2] = in[0] * project_inv[2] + in[1] * project_inv[6] + in[2]
				* project_inv[10] + in[3] * project_inv[14];
		out[3] = in[0] * project_inv[3] + in[1] * project_inv[7] + in[2]
				* project_inv[11] + in[3] * project_inv[15];

		// Homogeneous divide; a zero w returns false with objCoords untouched.
		if (out[3] == 0.0f) {
			return false;
		}

		objCoords[0] = out[0] / out[3];
		objCoords[1] = out[1] / out[3];
		objCoords[2] = out[2] / out[3];

		return true;
	}
	
	/**
	 * Computes the inverse of projection * model once at construction, so many window points can
	 * be unprojected without inverting again.
	 */
	public static class Unprojector {
		/**
		 * Marks an unknown coordinate for the solving unproject; because the marker is negative
		 * infinity, that value cannot itself be passed as a known coordinate.
		 */
		public static final float UNKNOWN_VALUE = Float.NEGATIVE_INFINITY;
		
		private float[] pminv;
		private int[] view;
		
		public Unprojector(float[] modelMatrix, float[] projMatrix, int[] view) {
			float[] project = new float[16];
			pminv = new float[16];
			multiply4x4_4x4(projMatrix, modelMatrix, project);
			if (!invert4x4(project, pminv)) {
				throw new IllegalArgumentException("(proj * model)^-1 is not defined. (matrix is not invertible)");
			}
			// The viewport array is kept by reference, so later changes to the caller's array
			// change the results.
			this.view = view;
		}
		
		/**
		 * Takes a matrix that is already multiplied; its first 16 elements are copied and
		 * inverted.
		 */
		public Unprojector(float[] modelProjectMatrix, int[] view) {
			pminv = new float[16];
			float[] model_copy = new float[16];
			System.arraycopy(modelProjectMatrix, 0, model_copy, 0, 16);
			if (!invert4x4(model_copy, pminv)) {
				throw new IllegalArgumentException("(model*proj)^-1 is not defined. (matrix is not invertible)");
			}
			this.view = view;
		}
		
		public boolean unproject(float winx, float winy, float winz, float[] objCoords) {
			float[] in = new float[4];
			
			// Same mapping as gluUnProject. The fourth input component is implicitly 1, so the
			// inverse's fourth column is added directly.
			in[0] = 2 * (winx - view[0]) / view[2] - 1.0f;
			in[1] = 2 * (winy - view[1]) / view[3] - 1.0f;
			in[2] = 2 * winz - 1.0f;
			
			float w = in[0] * pminv[3] + in[1] * pminv[7] + in[2]
					* pminv[11] + pminv[15];				
			
			if (w == 0.0f) {
				return false;
			}		
			
			// One reciprocal is computed and then multiplied into all three coordinates.
			w = 1.0f / w;
			objCoords[0] = (in[0] * pminv[0] + in[1] * pminv[4] + in[2]
					* pminv[8] + pminv[12]) * w;
			objCoords[1] = (in[0] * pminv[1] + in[1] * pminv[5] + in[2]
					* pminv[9] + pminv[13]) * w;
			objCoords[2] = (in[0] * pminv[2] + in[1] * pminv[6] + in[2]
					* pminv[10] + pminv[14]) * w;
			return true;
		}
		
		/**
		 * Similar to unproject, this function allows you to set some of the values of the unprojected coordinate, in order
		 * to solve for the others. You can set either x, y, or z, but not more than one.
		 *  
		 * @param winp The window coordinate
		 * @param objx The x value of the object, or UNKNOWN_VALUE if the x value is unknown
		 * @param objy The y value of the object, or UNKNOWN_VALUE if the y value is unknown
		 * @param objz The z value of the object, or UNKNOWN_VALUE if the z value is unknown
		 * @param objCoords [OUT] The resulting object coordinates
		 * @return True if successful, false otherwise
		 */
		public boolean unproject(Point winp, float objx, float objy, float objz, float[] objCoords) {
			return unproject(winp.x, winp.y, objx, objy, objz, objCoords);
		}

		public boolean unproject(float x, float y, float objx, float objy, float objz, float[] objCoords) {
			// Unprojects the same window point at depth 0 and at depth 1 to get two object-space
			// points on one pick ray. If either call fails, false is returned; once the second
			// call succeeds, objCoords already holds the far point.
			if (!unproject(x, y, 0, objCoords)) {
				return false;
			}
			float[] near = new float[3];
			System.arraycopy(objCoords, 0, near, 0, 3);
			if (!unproject(x, y, 1, objCoords)) {
				return false;
			}
			// The direction runs from the near point to the far point, so t = 0 is the near point
			// and t = 1 the far point; a t outside 0..1 still yields a point beyond those planes.
			float dirx = objCoords[0] - near[0];
			float diry = objCoords[1] - near[1];
			float dirz = objCoords[2] - near[2];
			boolean xknown = objx != UNKNOWN_VALUE;
			boolean yknown = objy != UNKNOWN_VALUE;
			boolean zknown = objz != UNKNOWN_VALUE;
			// Exactly one coordinate must be known, and the ray must not be parallel to its axis.
			// Example: near z -1, far z -11 and objz -6 give dirz -10 and t = 0.5, so x and y come
			// out halfway between the two points.
			if (xknown && !yknown && !zknown && dirx != 0) {
				float t = (objx - near[0]) / dirx;
				objCoords[0] = objx;
				objCoords[1] = near[1] + diry * t;
				objCoords[2] = near[2] + dirz * t;
			}
			else if (yknown && !xknown && !zknown && diry != 0) {
				float t = (objy - near[1])  / diry;
				objCoords[0] = near[0] + dirx * t;
				objCoords[1] = objy;
				objCoords[2] = near[2] + dirz * t;				
			}
			else if (zknown && !xknown && !yknown && dirz != 0) {
				float t = (objz - near[2]) / dirz;
				objCoords[0] = near[0] + dirx * t;
				objCoords[1] = near[1] + diry * t;
				objCoords[2] = objz;
			}
			else {
				// No known value, several known values, or a zero direction component leave
				// objCoords holding the far point.
				return false;
			}
			return true;
		}

	}

}
