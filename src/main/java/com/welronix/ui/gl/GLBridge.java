/*
 * Routes every GL call of the engine through one object, sending it to GLES20 or to the current
 * context's GL10 according to OPEN_GL_20. Under ES 2.0, state calls only record into fields
 * (matrix stacks, colour, array pointers and enables, texturing), and each glDrawArrays or
 * glDrawElements picks one of four built-in shader variants from that state, compiling it on first
 * use. Attribute enables are tracked as a bitmask so the driver is only called on a change, and
 * setMaxActiveAttribute clears leftovers between programs. A context-loss listener, registered
 * once, drops the compiled programs and the enable mask.
 */
package com.welronix.ui.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.welronix.ui.Director;

import java.nio.Buffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * The engine's one way to OpenGL: GL10-style calls that go to OpenGL ES 2.0 (GLES20) or to ES 1.x
 * (the GL10 object of the current EGL context), whichever the Director chose with
 * setOpenGLVersion before the GL view creates its context.
 * <p>
 * For ES 2.0 it keeps what ES 1.x keeps in the driver: the matrix stacks (modelview, projection,
 * texture), the current colour, the client arrays and whether texturing is on. Draw calls then use a
 * built-in shader program that does what the fixed pipeline did (vertex colour or current colour,
 * modulated by the texture). Program reads the same state through getMatrix, getColor and
 * bindStandardAttributeToLocation. The matrices are mirrored under ES 1.x too, so getMatrix answers
 * in both modes.
 */
public class GLBridge {
	/** The OpenGL ES version in use, times ten: 11 for ES 1.1, 20 for ES 2.0. */
	public static int OPEN_GL_VERSION = 11;
	/** True when OPEN_GL_VERSION is 20 or more. */
	public static boolean OPEN_GL_20 = false;
	/** The bridge every GL call goes through. */
	public static GLBridge gl = new GLBridge();

	/**
	 * Chooses the GL version; call before the GL view creates its context and before Texture2D is
	 * first used (it reads OPEN_GL_20 once).
	 * 
	 * @param version
	 *            20 for OpenGL ES 2.0, 11 (or 10) for ES 1.x
	 */
	public static void setOpenGLVersion(int version) {
		// Every bridge method tests OPEN_GL_20 on each call, so both fields change together here.
		OPEN_GL_VERSION = version;
		OPEN_GL_20 = version >= 20;
	}

	/**
	 * Indices into stacks and depth, reached by subtracting GL_MODELVIEW from the GL enum, since
	 * GL_MODELVIEW, GL_PROJECTION and GL_TEXTURE are consecutive values.
	 */
	private static final int MODELVIEW = 0, PROJECTION = 1, TEXTURE = 2;
	/**
	 * Indices into arrays and arrayEnabled; they also make up the variant bits checked in
	 * useBuiltInProgram.
	 */
	private static final int VERTEX = 0, NORMAL = 1, COLOR = 2, TEXCOORD = 3;

	private GL10 gl10;
	@SuppressWarnings("unchecked")
	private final ArrayList<float[]>[] stacks = new ArrayList[3];
	/**
	 * Index of the current top in each stack, starting at 0.
	 */
	private final int[] depth = new int[3];
	private int matrixMode = MODELVIEW;
	/**
	 * Scratch space shared by glMultMatrixf, glOrthof and getNormalMatrix, so those calls must not
	 * overlap.
	 */
	private final float[] tempMatrix = new float[16];
	private final float[] color = { 1, 1, 1, 1 };
	private boolean texture2DEnabled;
	private final GLArray[] arrays = new GLArray[4];
	private final boolean[] arrayEnabled = new boolean[4];
	/**
	 * Bit n set when attribute array n is enabled in the driver, so enable and disable skip
	 * redundant GL calls.
	 */
	private int enabledAttributes;
	/**
	 * Bit n set when attribute n was enabled or disabled since the last setMaxActiveAttribute.
	 */
	private int attributesBound;
	/**
	 * Indexed by variant: bit 1 textured, bit 2 colour array.
	 */
	private Program[] programs = new Program[4];
	private Program.Config[] programConfigs = new Program.Config[4];
	/**
	 * Makes sure the context-loss listener is added only once.
	 */
	private boolean listeningForContextLoss;

	private GLBridge() {
		for (int i = 0; i < 3; i++) {
			stacks[i] = new ArrayList<float[]>();
			// Depth 0 of each stack starts as the identity.
			stacks[i].add(identity(new float[16]));
		}
		for (int i = 0; i < 4; i++) {
			// Placeholder pointers of four floats with no buffer until the matching gl*Pointer
			// call.
			arrays[i] = new GLArray(4, GL10.GL_FLOAT, 0, 0, null);
		}
	}

	/** The ES 1.x interface of the current EGL context, fetched on first use. */
	private GL10 gl10() {
		if (gl10 == null) {
			// Taken from the EGL context current on the calling thread, so the first ES 1.x call
			// must run where the GL context is current; later calls reuse it.
			gl10 = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
		}
		return gl10;
	}

	private static float[] identity(float[] m) {
		for (int i = 0; i < 16; i++) {
			// i % 5 == 0 selects 0, 5, 10 and 15, the diagonal of a 4x4 matrix.
			m[i] = (i % 5 == 0) ? 1 : 0;
		}
		return m;
	}

	// ------------------------------------------------------------------ plain state

	public String glGetString(int name) {
		return OPEN_GL_20 ? GLES20.glGetString(name) : gl10().glGetString(name);
	}

	public void glClear(int mask) {
		if (OPEN_GL_20) {
			GLES20.glClear(mask);
		} else {
			gl10().glClear(mask);
		}
	}

	public void glClearColor(float r, float g, float b, float a) {
		if (OPEN_GL_20) {
			GLES20.glClearColor(r, g, b, a);
		} else {
			gl10().glClearColor(r, g, b, a);
		}
	}

	public void glViewport(int x, int y, int width, int height) {
		if (OPEN_GL_20) {
			GLES20.glViewport(x, y, width, height);
		} else {
			gl10().glViewport(x, y, width, height);
		}
	}

	public void glScissor(int x, int y, int width, int height) {
		if (OPEN_GL_20) {
			GLES20.glScissor(x, y, width, height);
		} else {
			gl10().glScissor(x, y, width, height);
		}
	}

	/** GL_TEXTURE_2D is only recorded under ES 2.0 (the built-in programs read it). */
	public void glEnable(int cap) {
		// Texturing is recorded in both modes; under ES 2.0 GL_TEXTURE_2D is not passed on, as it
		// is no capability there.
		if (cap == GL10.GL_TEXTURE_2D) {
			texture2DEnabled = true;
		}
		if (!OPEN_GL_20) {
			gl10().glEnable(cap);
		} else if (cap != GL10.GL_TEXTURE_2D) {
			GLES20.glEnable(cap);
		}
	}

	public void glDisable(int cap) {
		if (cap == GL10.GL_TEXTURE_2D) {
			texture2DEnabled = false;
		}
		if (!OPEN_GL_20) {
			gl10().glDisable(cap);
		} else if (cap != GL10.GL_TEXTURE_2D) {
			GLES20.glDisable(cap);
		}
	}

	/** ES 1.x without the blend-separate extension uses the RGB factors for alpha too. */
	public void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
		if (OPEN_GL_20) {
			GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
		} else if (gl10() instanceof GL11ExtensionPack) {
			((GL11ExtensionPack) gl10).glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
		} else {
			gl10.glBlendFunc(srcRGB, dstRGB);
		}
	}

	public void glColorMask(boolean r, boolean g, boolean b, boolean a) {
		if (OPEN_GL_20) {
			GLES20.glColorMask(r, g, b, a);
		} else {
			gl10().glColorMask(r, g, b, a);
		}
	}

	public void glStencilFunc(int func, int ref, int mask) {
		if (OPEN_GL_20) {
			GLES20.glStencilFunc(func, ref, mask);
		} else {
			gl10().glStencilFunc(func, ref, mask);
		}
	}

	public void glStencilOp(int fail, int zfail, int zpass) {
		if (OPEN_GL_20) {
			GLES20.glStencilOp(fail, zfail, zpass);
		} else {
			gl10().glStencilOp(fail, zfail, zpass);
		}
	}

	/** The current colour, used where no colour array is enabled. */
	public void glColor4f(float r, float g, float b, float a) {
		// Stored in both modes; under ES 2.0 it feeds the u_color uniform or a disabled colour
		// attribute.
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
		if (!OPEN_GL_20) {
			gl10().glColor4f(r, g, b, a);
		}
	}

	/** @return the current colour {r, g, b, a} (the live array; do not change it) */
	public float[] getColor() {
		return color;
	}

	// ------------------------------------------------------------------ textures

	public void glGenTextures(int n, int[] textures, int offset) {
		if (OPEN_GL_20) {
			GLES20.glGenTextures(n, textures, offset);
		} else {
			gl10().glGenTextures(n, textures, offset);
		}
	}

	public void glDeleteTextures(int n, int[] textures, int offset) {
		if (OPEN_GL_20) {
			GLES20.glDeleteTextures(n, textures, offset);
		} else {
			gl10().glDeleteTextures(n, textures, offset);
		}
	}

	public void glBindTexture(int target, int texture) {
		if (OPEN_GL_20) {
			GLES20.glBindTexture(target, texture);
		} else {
			gl10().glBindTexture(target, texture);
		}
	}

	public void glTexParameteri(int target, int pname, int param) {
		if (OPEN_GL_20) {
			GLES20.glTexParameteri(target, pname, param);
		} else {
			// ES 1.x takes the parameter through the fixed-point call; enum values like GL_LINEAR
			// pass unchanged as ints.
			gl10().glTexParameterx(target, pname, param);
		}
	}

	/** Uploads a bitmap as level 0 of the texture bound to target (same call under both versions). */
	public void texImage2D(int target, Bitmap bitmap) {
		// Named in full because this package has its own GLUtils class.
		android.opengl.GLUtils.texImage2D(target, 0, bitmap, 0);
	}

	// ------------------------------------------------------------------ matrices

	private float[] top(int mode) {
		return stacks[mode].get(depth[mode]);
	}

	/** GL_MODELVIEW, GL_PROJECTION or GL_TEXTURE. */
	public void glMatrixMode(int mode) {
		// Kept as a stack index (0 to 2), not as the GL enum.
		matrixMode = mode - GL10.GL_MODELVIEW;
		if (!OPEN_GL_20) {
			gl10().glMatrixMode(mode);
		}
	}

	public void glLoadIdentity() {
		identity(top(matrixMode));
		if (!OPEN_GL_20) {
			gl10().glLoadIdentity();
		}
	}

	public void glLoadMatrixf(float[] m) {
		// Copies the values, so the caller can reuse m afterwards.
		System.arraycopy(m, 0, top(matrixMode), 0, 16);
		if (!OPEN_GL_20) {
			gl10().glLoadMatrixf(m, 0);
		}
	}

	/** Multiplies the current matrix by m (column-major) on the right. */
	public void glMultMatrixf(float[] m) {
		float[] top = top(matrixMode);
		// The product goes to tempMatrix first and is copied back, so top is never both input and
		// output.
		GLUtils.multiply4x4_4x4(top, m, tempMatrix);
		System.arraycopy(tempMatrix, 0, top, 0, 16);
		if (!OPEN_GL_20) {
			gl10().glMultMatrixf(m, 0);
		}
	}

	public void glPushMatrix() {
		ArrayList<float[]> stack = stacks[matrixMode];
		// A new array is allocated only when the stack has never been this deep; the new top
		// starts as a copy of the one below.
		int d = ++depth[matrixMode];
		if (d == stack.size()) {
			stack.add(new float[16]);
		}
		System.arraycopy(stack.get(d - 1), 0, stack.get(d), 0, 16);
		if (!OPEN_GL_20) {
			gl10().glPushMatrix();
		}
	}

	public void glPopMatrix() {
		// Depth never goes below 0, so an extra pop leaves the base matrix current.
		if (depth[matrixMode] > 0) {
			depth[matrixMode]--;
		}
		if (!OPEN_GL_20) {
			gl10().glPopMatrix();
		}
	}

	public void glOrthof(float left, float right, float bottom, float top, float near, float far) {
		// Standard orthographic matrix in column-major order, translation in 12 to 14: for left 0
		// and right 480, o[0] is 2/480 and o[12] is -1, so x = 0 maps to -1 and x = 480 to 1.
		float[] o = identity(new float[16]);
		o[0] = 2 / (right - left);
		o[5] = 2 / (top - bottom);
		o[10] = -2 / (far - near);
		o[12] = -(right + left) / (right - left);
		o[13] = -(top + bottom) / (top - bottom);
		o[14] = -(far + near) / (far - near);
		float[] m = top(matrixMode);
		// The ortho matrix multiplies the current one on the right, as glMultMatrixf does.
		GLUtils.multiply4x4_4x4(m, o, tempMatrix);
		System.arraycopy(tempMatrix, 0, m, 0, 16);
		if (!OPEN_GL_20) {
			gl10().glOrthof(left, right, bottom, top, near, far);
		}
	}

	/**
	 * @param mode
	 *            GL_MODELVIEW, GL_PROJECTION or GL_TEXTURE
	 * @return the current matrix of that stack (the live array; do not change it)
	 */
	public float[] getMatrix(int mode) {
		// Reads any stack regardless of the current matrix mode.
		return top(mode - GL10.GL_MODELVIEW);
	}

	/** Writes projection times modelview into result (16 floats). */
	public void getProjectionModelViewMatrix(float[] result) {
		// Built from the stacks' tops, not from the current matrix mode.
		GLUtils.multiply4x4_4x4(top(PROJECTION), top(MODELVIEW), result);
	}

	/**
	 * Writes the normal matrix, the inverse transpose of the modelview's upper 3x3, into result (9
	 * floats, column-major).
	 */
	public void getNormalMatrix(float[] result) {
		float[] m = top(MODELVIEW);
		float[] inv = tempMatrix;
		// A singular modelview falls back to the identity.
		if (!GLUtils.invert4x4(m, inv)) {
			identity(inv);
		} else {
			// invert4x4 leaves out the 1/det factor
			float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
			for (int i = 0; i < 16; i++)
				inv[i] /= det;
		}
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// Transposes while taking the upper-left 3x3: inv[r*4+c] is row c, column r in
				// column-major order, stored as row r, column c.
				result[c * 3 + r] = inv[r * 4 + c];
			}
		}
	}

	// ------------------------------------------------------------------ vertex arrays

	private static int arrayIndex(int array) {
		switch (array) {
		case GL10.GL_VERTEX_ARRAY:
			return VERTEX;
		case GL10.GL_NORMAL_ARRAY:
			return NORMAL;
		case GL10.GL_COLOR_ARRAY:
			return COLOR;
		default:
			// Any other value counts as the texture coordinate array.
			return TEXCOORD;
		}
	}

	/** GL_VERTEX_ARRAY, GL_NORMAL_ARRAY, GL_COLOR_ARRAY or GL_TEXTURE_COORD_ARRAY. */
	public void glEnableClientState(int array) {
		// Under ES 2.0 this only matters when bindStandardAttributeToLocation and
		// useBuiltInProgram read it.
		arrayEnabled[arrayIndex(array)] = true;
		if (!OPEN_GL_20) {
			gl10().glEnableClientState(array);
		}
	}

	public void glDisableClientState(int array) {
		arrayEnabled[arrayIndex(array)] = false;
		if (!OPEN_GL_20) {
			gl10().glDisableClientState(array);
		}
	}

	public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
		// The pointer is a client-side buffer, so offset stays 0.
		arrays[VERTEX].set(size, type, stride, 0, pointer);
		if (!OPEN_GL_20) {
			gl10().glVertexPointer(size, type, stride, pointer);
		}
	}

	public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
		arrays[TEXCOORD].set(size, type, stride, 0, pointer);
		if (!OPEN_GL_20) {
			gl10().glTexCoordPointer(size, type, stride, pointer);
		}
	}

	public void glColorPointer(int size, int type, int stride, Buffer pointer) {
		arrays[COLOR].set(size, type, stride, 0, pointer);
		if (!OPEN_GL_20) {
			gl10().glColorPointer(size, type, stride, pointer);
		}
	}

	/**
	 * ES 2.0: feeds the fixed-pipeline array (GL_VERTEX_ARRAY, GL_COLOR_ARRAY, ...) to a shader
	 * attribute. A disabled colour array becomes the current colour, as in ES 1.x.
	 */
	public void bindStandardAttributeToLocation(int array, int location) {
		// A negative location, meaning no such attribute, is ignored.
		if (location < 0) {
			return;
		}
		int index = arrayIndex(array);
		GLArray a = arrays[index];
		// Only enabled arrays with a client buffer are bound; unsigned bytes are normalized so
		// colours 0 to 255 become 0 to 1.
		if (arrayEnabled[index] && a.inlineBuffer != null) {
			GLES20.glVertexAttribPointer(location, a.size, a.type, a.type == GL10.GL_UNSIGNED_BYTE, a.stride, a.inlineBuffer);
			enableAttribute(location);
		} else {
			disableAttribute(location);
			if (index == COLOR) {
				// A constant attribute value replaces the array, so every vertex gets the colour
				// from glColor4f.
				GLES20.glVertexAttrib4fv(location, color, 0);
			}
		}
	}

	/** ES 2.0: points an attribute at the bound vertex buffer object and enables it. */
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
		enableAttribute(index);
	}

	/**
	 * ES 2.0: disables the attribute arrays above the given location that were left enabled by an
	 * earlier program and not bound since the last call.
	 */
	public void setMaxActiveAttribute(int max) {
		// Bits 0 to max are kept: max 2 gives (2 << 2) - 1 = 7; a negative max keeps none.
		int keep = max < 0 ? 0 : (2 << max) - 1;
		int stale = enabledAttributes & ~keep & ~attributesBound;
		// The loop ends once no set bit remains at or above i.
		for (int i = 0; stale >>> i != 0; i++) {
			if ((stale & (1 << i)) != 0) {
				GLES20.glDisableVertexAttribArray(i);
			}
		}
		enabledAttributes &= ~stale;
		// Binding tracking starts over for the next program.
		attributesBound = 0;
	}

	private void enableAttribute(int location) {
		int bit = 1 << location;
		// Marked as bound even when already enabled, so setMaxActiveAttribute keeps it.
		attributesBound |= bit;
		if ((enabledAttributes & bit) == 0) {
			GLES20.glEnableVertexAttribArray(location);
			enabledAttributes |= bit;
		}
	}

	private void disableAttribute(int location) {
		int bit = 1 << location;
		// A disabled attribute also counts as bound, so it is not touched again in
		// setMaxActiveAttribute.
		attributesBound |= bit;
		if ((enabledAttributes & bit) != 0) {
			GLES20.glDisableVertexAttribArray(location);
			enabledAttributes &= ~bit;
		}
	}

	// ------------------------------------------------------------------ drawing

	public void glDrawArrays(int mode, int first, int count) {
		if (OPEN_GL_20) {
			// The program is chosen from the recorded state right before each draw.
			useBuiltInProgram();
			GLES20.glDrawArrays(mode, first, count);
		} else {
			gl10().glDrawArrays(mode, first, count);
		}
	}

	public void glDrawElements(int mode, int count, int type, Buffer indices) {
		if (OPEN_GL_20) {
			useBuiltInProgram();
			GLES20.glDrawElements(mode, count, type, indices);
		} else {
			gl10().glDrawElements(mode, count, type, indices);
		}
	}

	/**
	 * The define lines are put in front of this source, so the #ifdef blocks select the inputs of
	 * each variant.
	 */
	private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
			+ "uniform mat4 u_pmv;\n"
			+ "varying vec4 v_color;\n"
			+ "#ifdef COLOR_ARRAY\nattribute vec4 a_color;\n#else\nuniform vec4 u_color;\n#endif\n"
			+ "#ifdef TEXTURE\nattribute vec4 a_texCoord;\nuniform mat4 u_texMatrix;\nvarying vec2 v_texCoord;\n#endif\n"
			+ "void main() {\n"
			+ "  gl_Position = u_pmv * a_position;\n"
			+ "#ifdef COLOR_ARRAY\n  v_color = a_color;\n#else\n  v_color = u_color;\n#endif\n"
			+ "#ifdef TEXTURE\n  v_texCoord = (u_texMatrix * a_texCoord).xy;\n#endif\n"
			+ "}\n";

	/**
	 * ES 2.0 fragment shaders need a default float precision.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "varying vec4 v_color;\n"
			+ "#ifdef TEXTURE\nvarying vec2 v_texCoord;\nuniform sampler2D u_texture;\n#endif\n"
			+ "void main() {\n"
			+ "#ifdef TEXTURE\n  gl_FragColor = texture2D(u_texture, v_texCoord) * v_color;\n"
			+ "#else\n  gl_FragColor = v_color;\n#endif\n"
			+ "}\n";

	/**
	 * Uses the built-in program matching the fixed-pipeline state: textured or not, colour array or
	 * current colour. The four programs are made on first use and again after a lost context.
	 */
	private void useBuiltInProgram() {
		// Texturing needs both GL_TEXTURE_2D on and a texture coordinate array, so the variant is
		// 0 to 3.
		boolean textured = texture2DEnabled && arrayEnabled[TEXCOORD];
		boolean colorArray = arrayEnabled[COLOR];
		int variant = (textured ? 1 : 0) | (colorArray ? 2 : 0);
		if (programs[variant] == null) {
			if (!listeningForContextLoss) {
				listeningForContextLoss = true;
				Director.addContextLostListener(new Director.ContextLostListener() {
					public void contextLost() {
						// Programs of a lost context are dead, and a new context starts with all
						// attribute arrays disabled, so the mask is cleared too.
						programs = new Program[4];
						programConfigs = new Program.Config[4];
						enabledAttributes = 0;
					}
				});
			}
			String defines = (textured ? "#define TEXTURE\n" : "") + (colorArray ? "#define COLOR_ARRAY\n" : "");
			ArrayList<String> attributes = new ArrayList<String>();
			ArrayList<Program.StandardVertexAttribute> attributeKinds = new ArrayList<Program.StandardVertexAttribute>();
			ArrayList<String> uniforms = new ArrayList<String>();
			ArrayList<Program.StandardUniform> uniformKinds = new ArrayList<Program.StandardUniform>();
			// Each name's position in its list matches its kind's position, which is the index
			// passed to config.setAttribute and setUniform below.
			attributes.add("a_position");
			attributeKinds.add(Program.StandardVertexAttribute.VERTEX);
			uniforms.add("u_pmv");
			uniformKinds.add(Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
			if (colorArray) {
				attributes.add("a_color");
				attributeKinds.add(Program.StandardVertexAttribute.COLOR);
			} else {
				uniforms.add("u_color");
				uniformKinds.add(Program.StandardUniform.COLOR);
			}
			if (textured) {
				attributes.add("a_texCoord");
				attributeKinds.add(Program.StandardVertexAttribute.TEXTURE);
				uniforms.add("u_texMatrix");
				uniformKinds.add(Program.StandardUniform.TEXTURE_MATRIX);
			}
			Program program = new Program(new Shader(GLES20.GL_VERTEX_SHADER, defines + VERTEX_SHADER), new Shader(
					GLES20.GL_FRAGMENT_SHADER, defines + FRAGMENT_SHADER), attributes.toArray(new String[0]),
					uniforms.toArray(new String[0]));
			// Config is an inner class, so it is made through the program it belongs to.
			Program.Config config = program.new Config();
			for (int i = 0; i < attributeKinds.size(); i++)
				config.setAttribute(i, attributeKinds.get(i));
			for (int i = 0; i < uniformKinds.size(); i++)
				config.setUniform(i, uniformKinds.get(i));
			programs[variant] = program;
			programConfigs[variant] = config;
		}
		programs[variant].useProgram();
		// Applied on every draw, not only when created, because matrices, colour and arrays change
		// between draws.
		programConfigs[variant].apply();
	}
}
