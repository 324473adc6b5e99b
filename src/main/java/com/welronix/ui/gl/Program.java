/*
 * Wraps a GLES 2.0 shader program that links lazily on first use and resolves attribute and
 * uniform locations in the same order as the name arrays given to the constructor. A Config holds
 * one set of draw bindings for the enclosing program. Each attribute slot is bound either to a
 * GLArray or to a standard array, and each uniform slot holds caller data or a standard matrix or
 * color read from GLBridge.gl when the config is applied. The location maps are filled only by
 * useProgram, so it must run before Config.apply. The shared lastConfig field lets apply skip
 * re-uploading caller uniforms when the same unchanged config is applied twice in a row.
 */
package com.welronix.ui.gl;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class Program {
	/**
	 * Records how apply uploads each uniform slot: the FLOAT and INT tags come from the array
	 * setters, and the STANDARD tags come from setUniform(StandardUniform).
	 */
	private enum UniformType {
		FLOAT_1X1,
		FLOAT_2X1,
		FLOAT_3X1,
		FLOAT_4X1,
		FLOAT_2X2,
		FLOAT_3X3,
		FLOAT_4X4,
		INT_1X1,
		INT_2X1,
		INT_3X1,
		INT_4X1,
		STANDARD_PROJECTION_MODEL_VIEW_MATRIX,
		STANDARD_MODEL_VIEW_MATRIX,
		STANDARD_TEXTURE_MATRIX,
		STANDARD_COLOR,
		STANDARD_NORMAL
	}
	
	/**
	 * Standard uniforms read live state from GLBridge.gl, which can change between applies without
	 * the config being marked dirty, so apply uploads them every time.
	 */
	private static boolean shouldAlwaysApplyUniform(UniformType type) {
		switch(type) {
		case STANDARD_PROJECTION_MODEL_VIEW_MATRIX:
		case STANDARD_MODEL_VIEW_MATRIX:
		case STANDARD_TEXTURE_MATRIX:
		case STANDARD_COLOR:
		case STANDARD_NORMAL:
			return true;
		default:
			return false;
		}
	}
	
	public enum UniformSize {
		SIZE_1X1(1),
		SIZE_2X1(2),
		SIZE_3X1(3),
		SIZE_4X1(4),
		SIZE_2X2(4),
		SIZE_3X3(9),
		SIZE_4X4(16);
		
		/**
		 * The minimum array length for this size; for example, SIZE_3X3 needs 9 values and
		 * SIZE_2X2 needs 4.
		 */
		private int elements;
		
		private UniformSize(int elements) {
			this.elements = elements;
		}
		
		/**
		 * Only a lower bound is checked, so longer arrays are accepted; apply uploads one element
		 * of the given size starting at offset 0.
		 */
		private void validate(int count) {
			if(count < elements) {
				throw new IndexOutOfBoundsException("value contains only " + count + " elements, " + elements + " required for " + this);
			}
		}
	}
	
	public enum StandardUniform {
		PROJECTION_MODEL_VIEW_MATRIX,
		MODEL_VIEW_MATRIX,
		TEXTURE_MATRIX,
		COLOR,
		NORMAL_MATRIX
	}
	
	public enum StandardVertexAttribute {
		VERTEX,
		NORMAL,
		COLOR,
		TEXTURE
	}
	
	/**
	 * The config most recently applied on this program; apply compares against it to decide
	 * whether caller-set uniforms must be re-uploaded.
	 */
	private Config lastConfig;
	/**
	 * Both maps are indexed like the name arrays and hold zeros until linking; they hold -1 for
	 * names the linker did not find.
	 */
	private int[] attributeMap;
	private int[] uniformMap;
	/**
	 * GL program object id, which stays 0 until createAndLinkProgram runs.
	 */
	private int name;
	Shader vertexShader;
	Shader fragmentShader;
	boolean linked;
	String[] attributeNames;
	String[] uniformNames;
	
	/**
	 * Deletion is posted to the renderer thread because GL calls must run on the thread that owns
	 * the context; the long passed in is the program name registered at creation.
	 */
	private static NativeObjectDestroyer DESTROYER_OF_PROGRAMS = new NativeObjectDestroyer() {
		public void destroy(final long nativeObject) {
			Director.runOnRendererThread(new Runnable() {
				public void run() {
					GLES20.glDeleteProgram((int)nativeObject);
				}
			});
		};
	};
	
	/**
	 * No GL work happens here, so a Program can be built off the renderer thread; null name arrays
	 * throw from reading their length.
	 */
	public Program(Shader vertexShader, Shader fragmentShader, String[] attributeNames, String[] uniformNames) {
		if(vertexShader == null || fragmentShader == null) {
			throw new NullPointerException("vertexShader and fragmentShader required");
		}
		
		this.attributeMap = new int[attributeNames.length];
		this.uniformMap = new int[uniformNames.length];
		
		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
		this.attributeNames = attributeNames;
		this.uniformNames = uniformNames;
	}
	
	/**
	 * Shared scratch buffer for glGetProgramiv that avoids an allocation on each link.
	 */
	private static final int[] LINK_RESULT = new int[1];
	private void createAndLinkProgram() {
		// Setting linked before any GL call means useProgram never runs this method twice, even if
		// a later step throws.
		linked = true;
		name = GLES20.glCreateProgram();

		// Registers the new program name with DESTROYER_OF_PROGRAMS, tied to this Program object.
		new NativeObjectDestructionReference(this, name, DESTROYER_OF_PROGRAMS);

		GLES20.glAttachShader(name, vertexShader.getShaderName());
		GLES20.glAttachShader(name, fragmentShader.getShaderName());
		GLES20.glLinkProgram(name);

		GLES20.glGetProgramiv(name, GLES20.GL_LINK_STATUS, LINK_RESULT, 0);
		// A status of 1 is GL_TRUE; a failed link is only logged, and the location lookups below
		// then return -1.
		if(LINK_RESULT[0] != 1) {
			Log.w("Link of program failed: %s", GLES20.glGetProgramInfoLog(name));
		}
		
		// Locations are assigned by the linker, so they can be queried only after glLinkProgram.
		for(int i = 0; i < attributeNames.length; i++) {
			attributeMap[i] = GLES20.glGetAttribLocation(name, attributeNames[i]);
			if(attributeMap[i] == -1) {
				Log.w("Attribute named %s not found in program!", attributeNames[i]);
			}
		}
		
		for(int i = 0; i < uniformNames.length; i++) {
			uniformMap[i] = GLES20.glGetUniformLocation(name, uniformNames[i]);
			if(uniformMap[i] == -1) {
				Log.w("Uniform named %s not found in program!", uniformNames[i]);
			}
		}

		// release resources that are no longer needed once the program is linked
		attributeNames = null;
		uniformNames = null;
		fragmentShader = null;
		vertexShader = null;
	}

	public void useProgram() {
		if(!linked) {
			createAndLinkProgram();
		}
		GLES20.glUseProgram(name);
	}

	/**
	 * The constructor sizes its arrays from the enclosing program's maps, so a Config only fits
	 * the program that created it.
	 */
	public class Config {
		private GLArray[] attributeBindings;

		private StandardVertexAttribute[] automaticallyBoundAttributes;
		
		private UniformType[] uniformType;
		private Object[] uniformData;
		
		/**
		 * Set by every setUniform call and cleared by apply; it forces caller uniforms to be
		 * uploaded on the next apply.
		 */
		private boolean dirty;

		public Config() {
			attributeBindings = new GLArray[attributeMap.length];
			automaticallyBoundAttributes = new StandardVertexAttribute[attributeMap.length];
			
			uniformType = new UniformType[uniformMap.length];
			uniformData = new Object[uniformMap.length];
		}
		
		/**
		 * The copy is shallow: the arrays are new, but GLArray objects and value arrays are shared
		 * with the source. dirty starts false, yet the first apply still uploads everything
		 * because the copy is not lastConfig.
		 */
		public Config(Config config) {
			if(config.getProgram() != Program.this) {
				throw new IllegalArgumentException("Only configs from this program can be copied");
			}
			
			attributeBindings = new GLArray[attributeMap.length];
			automaticallyBoundAttributes = new StandardVertexAttribute[attributeMap.length];

			uniformType = new UniformType[uniformMap.length];
			uniformData = new Object[uniformMap.length];
			
			System.arraycopy(config.attributeBindings, 0, attributeBindings, 0, attributeBindings.length);
			System.arraycopy(config.automaticallyBoundAttributes, 0, automaticallyBoundAttributes, 0, automaticallyBoundAttributes.length);
			System.arraycopy(config.uniformType, 0, uniformType, 0, uniformType.length);
			System.arraycopy(config.uniformData, 0, uniformData, 0, uniformData.length);
		}
		
		private Program getProgram() {
			return Program.this;
		}
		
		/**
		 * The two attribute setters each clear the other slot, so apply sees exactly one binding.
		 * They leave dirty alone because apply rebinds every attribute on each call.
		 */
		public void setAttribute(int index, GLArray arrayConfig) {
			automaticallyBoundAttributes[index] = null;
			attributeBindings[index] = arrayConfig;
		}

		public void setAttribute(int index, StandardVertexAttribute standardAttribute) {
			attributeBindings[index] = null;
			automaticallyBoundAttributes[index] = standardAttribute;
		}
		
		/**
		 * Only the array reference is stored. If its contents change later, call setUniform again,
		 * or a repeated apply of this same config will skip the upload.
		 */
		public void setUniform(int index, UniformSize size, float[] value) {
			dirty = true;
			
			size.validate(value.length);
			uniformData[index] = value;

			switch(size) {
			case SIZE_1X1: uniformType[index] = UniformType.FLOAT_1X1; break;
			case SIZE_2X1: uniformType[index] = UniformType.FLOAT_2X1; break;
			case SIZE_3X1: uniformType[index] = UniformType.FLOAT_3X1; break;
			case SIZE_4X1: uniformType[index] = UniformType.FLOAT_4X1; break;
			case SIZE_2X2: uniformType[index] = UniformType.FLOAT_2X2; break;
			case SIZE_3X3: uniformType[index] = UniformType.FLOAT_3X3; break;
			case SIZE_4X4: uniformType[index] = UniformType.FLOAT_4X4; break;
			}
		}
		
		/**
		 * Only vector sizes are valid for ints; matrix sizes throw.
		 */
		public void setUniform(int index, UniformSize size, int[] value) {
			dirty = true;

			size.validate(value.length);
			uniformData[index] = value;
	
			switch(size) {
			case SIZE_1X1: uniformType[index] = UniformType.INT_1X1; break;
			case SIZE_2X1: uniformType[index] = UniformType.INT_2X1; break;
			case SIZE_3X1: uniformType[index] = UniformType.INT_3X1; break;
			case SIZE_4X1: uniformType[index] = UniformType.INT_4X1; break;
			default: throw new IllegalArgumentException("SIZE_2X2, SIZE_3X3, and SIZE_4X4 are unsupported for ints!");
			}
		}
		
		public void setUniform(int index, StandardUniform type) {
			dirty = true;
			// The standard matrix cases below use this slot as scratch space.
			uniformData[index] = null;//uniformData can be reused for what +was+ held in this uniform spot, so clear it
			
			switch(type) {
			case PROJECTION_MODEL_VIEW_MATRIX:
				uniformType[index] = UniformType.STANDARD_PROJECTION_MODEL_VIEW_MATRIX;
				break;
			case MODEL_VIEW_MATRIX:
				uniformType[index] = UniformType.STANDARD_MODEL_VIEW_MATRIX;
				break;
			case TEXTURE_MATRIX:
				uniformType[index] = UniformType.STANDARD_TEXTURE_MATRIX;
				break;
			case COLOR:
				uniformType[index] = UniformType.STANDARD_COLOR;
				break;
			case NORMAL_MATRIX:
				uniformType[index] = UniformType.STANDARD_NORMAL;
				break;
			}
		}
		
		/**
		 * Attributes are rebound on every call, whereas caller uniforms are uploaded only when
		 * reapplyAlways is true.
		 */
		public void apply() {
			for(int i = 0; i < attributeMap.length; i++) {
				int index = attributeMap[i];
				
				if(automaticallyBoundAttributes[i] != null) {
					int glIndex;
					
					switch(automaticallyBoundAttributes[i]) {
					case VERTEX:
						// Standard attributes are identified to GLBridge.gl by the GL10
						// client-state array constants.
						glIndex = GL10.GL_VERTEX_ARRAY;
						break;
					case NORMAL:
						glIndex = GL10.GL_NORMAL_ARRAY;
						break;
					case COLOR:
						glIndex = GL10.GL_COLOR_ARRAY;
						break;
					default:
						// The default case covers TEXTURE, the only remaining value.
						glIndex = GL10.GL_TEXTURE_COORD_ARRAY;
					}
					
					GLBridge.gl.bindStandardAttributeToLocation(glIndex, index);
				} else {
					GLArray attributeBinding = attributeBindings[i];
					
					if(attributeBinding == null) {
						throw new IllegalStateException("Applied an invalid configuration. Attribute at index " + i + " has not been set.");
					}
					
					// An inline buffer supplies client-side data; otherwise offset points into
					// whatever buffer GLBridge.gl has bound.
					if(attributeBinding.inlineBuffer != null) {
						GLES20.glVertexAttribPointer(index, attributeBinding.size, attributeBinding.type, false, attributeBinding.stride, attributeBinding.inlineBuffer);
					} else {
						GLBridge.gl.glVertexAttribPointer(index, attributeBinding.size, attributeBinding.type, false, attributeBinding.stride, attributeBinding.offset);
					}
				}
			}
			
			// Passes the last slot index; for example, three attributes pass 2.
			GLBridge.gl.setMaxActiveAttribute(attributeMap.length - 1);
			
			// Example: applying config A, then B, then A uploads every uniform each time. Applying
			// A twice with no setter call in between uploads only the standard uniforms the second
			// time.
			boolean reapplyAlways = dirty || lastConfig != this;
			dirty = false;
			lastConfig = this;
			
			for(int i = 0; i < uniformMap.length; i++) {
				int index = uniformMap[i];
				
				// This check runs before the skip test, so an unset slot throws even when nothing
				// would be uploaded.
				if(uniformType[i] == null) {
					throw new IllegalStateException("Applied an invalid configuration. Uniform at index " + i + " has not been set.");
				}
				
				if(reapplyAlways || shouldAlwaysApplyUniform(uniformType[i])) {
					switch(uniformType[i]) {
					case STANDARD_PROJECTION_MODEL_VIEW_MATRIX:
						// A 16-float scratch matrix is allocated once and kept in the slot, so
						// later applies reuse it.
						if(uniformData[i] == null) {
							uniformData[i] = new float[16];
						}
						GLBridge.gl.getProjectionModelViewMatrix((float[])uniformData[i]);
						GLES20.glUniformMatrix4fv(index, 1, false, (float[])uniformData[i], 0);
						break;
					case STANDARD_MODEL_VIEW_MATRIX:
						GLES20.glUniformMatrix4fv(index, 1, false, GLBridge.gl.getMatrix(GL10.GL_MODELVIEW), 0);
						break;
					case STANDARD_TEXTURE_MATRIX:
						GLES20.glUniformMatrix4fv(index, 1, false, GLBridge.gl.getMatrix(GL10.GL_TEXTURE), 0);
						break;
					case STANDARD_COLOR:
						GLES20.glUniform4fv(index, 1, GLBridge.gl.getColor(), 0);
						break;
					case STANDARD_NORMAL:
						if(uniformData[i] == null) {
							// Holds the 3x3 normal matrix that GLBridge.gl fills in.
							uniformData[i] = new float[9];
						}
						GLBridge.gl.getNormalMatrix((float[])uniformData[i]);
						GLES20.glUniformMatrix3fv(index, 1, false, (float[])uniformData[i], 0);
						break;
					// The casts always match because each setUniform overload sets the type tag
					// and the data together.
					case FLOAT_1X1:
						GLES20.glUniform1fv(index, 1, (float[])uniformData[i], 0);
						break;
					case FLOAT_2X1:
						GLES20.glUniform2fv(index, 1, (float[])uniformData[i], 0);
						break;
					case FLOAT_3X1:
						GLES20.glUniform3fv(index, 1, (float[])uniformData[i], 0);
						break;
					case FLOAT_4X1:
						GLES20.glUniform4fv(index, 1, (float[])uniformData[i], 0);
						break;
					case FLOAT_2X2:
						GLES20.glUniformMatrix2fv(index, 1, false, (float[])uniformData[i], 0);
						break;
					case FLOAT_3X3:
						GLES20.glUniformMatrix3fv(index, 1, false, (float[])uniformData[i], 0);
						break;
					case FLOAT_4X4:
						GLES20.glUniformMatrix4fv(index, 1, false, (float[])uniformData[i], 0);
						break;
					case INT_1X1:
						GLES20.glUniform1iv(index, 1, (int[])uniformData[i], 0);
						break;
					case INT_2X1:
						GLES20.glUniform2iv(index, 1, (int[])uniformData[i], 0);
						break;
					case INT_3X1:
						GLES20.glUniform3iv(index, 1, (int[])uniformData[i], 0);
						break;
					case INT_4X1:
						GLES20.glUniform4iv(index, 1, (int[])uniformData[i], 0);
						break;
					}
				}
			}
		}
	}
}
