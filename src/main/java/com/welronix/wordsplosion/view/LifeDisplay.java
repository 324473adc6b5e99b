/*
 * Shows the player's lives in the top-right corner, either as a row of three or four light sprites
 * or, above four lives, as one symbol light next to an "x N" label. The constructor reads layout
 * values and draws the current count. Later calls to updateDisplay compare the lives from Game
 * with lastDisplay and return an Action that plays the change: a glow and sparkles for a gain, or
 * a falling glow for a loss. Switching between the two modes pops lights off and on. The class
 * also keeps the Y scale multiplied by a squish amount that the scene sets.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.AtlasSpriteGroup;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Size;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.action.SetRectAction;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.Vector;

public class LifeDisplay extends View implements InverseSquishable
{
   /**
    * Fewest slots the row shows, even when fewer lives remain; for example, two lives give three
    * slots with one empty.
    */
   private static final int MIN_LIGHTS = 3;
   /**
    * Above this many lives, the display switches to the symbol-and-label mode. It is also the
    * length of the lights array.
    */
   private static final int MAX_LIGHTS = 4;
   /**
    * Scratch point shared by every instance and overwritten by each location lookup, so read it
    * right after the call that fills it.
    */
   private static final Point tempPoint = new Point (0,0);
   /**
    * Size of one light image. It is static and filled in by the constructor from the atlas, so
    * every instance sees the last value read.
    */
   private static final Size lightSize = new Size(0,0);
   
   private GameScene scene;
   private Label countDisplayLabel;
   private AtlasSpriteGroup lightGroup;
   /**
    * Slot i is the i-th light from the left. A slot may hold a sprite that is detached from its
    * parent, which is how numeric mode hides lights 1 to 3.
    */
   private AtlasSprite[] lights = new AtlasSprite[MAX_LIGHTS];
   /**
    * Single glow image reused by every gain and loss animation; it is added for an animation and
    * removed at its end.
    */
   private ImageView lightSprite;
   private int labelLightSpacing;
   private int lightFallFinalY;
   private Insets insets;
   /**
    * Lives count the display last showed, which animated updates diff against; it is set as soon
    * as the action is built, not when the action runs.
    */
   private int lastDisplay;
   
   public LifeDisplay( GameScene gameScene )
   {
      this.scene = gameScene;
      this.lightGroup = new AtlasSpriteGroup( "lifelights.atlas" );
      TextureAtlas.SubtextureInfo info = lightGroup.getAtlas().getInfoForSprite( "life_full.png" );
      lightSize.width = info.width;
      lightSize.height = info.height;
      lightSprite = new ImageView( "loselife_glow.ctx" );
      lightSprite.setAnchorPoint( .5f, .5f * lightSprite.getWidth() / lightSprite.getHeight() );
      
      addSubview( lightGroup );
      
      this.countDisplayLabel = new Label();
      
      // Layout must be read before the first update, because placing lights and the label needs
      // the insets and the label font.
      setupLifeDisplay();
      updateDisplay( false );
      this.setInteractionEnabled( false );
      
      gameScene.addInverseSquishItem( this );
   }
   
   private void setupLifeDisplay()
   {
      Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.LifeDisplay", false);
      Dictionary labelDict = dict.getDictionary("label");
      countDisplayLabel.setFont(labelDict.getFont("font"));
      countDisplayLabel.setScale(labelDict.getFloat("scale", 1));
      countDisplayLabel.setColor(labelDict.getColor("color", 1, 1, 1, 1));
      insets = Utilities.getInsets( Director.getKeyWindow(), dict, "insets" );
      labelLightSpacing = Utilities.getIntXValue( dict, "labelLightSpacing" );
      this.lightFallFinalY = Utilities.getIntYValue( dict, "lightFallFinalY" );
   }
   
   /**
    * Returns null when not animated. Otherwise returns an Action for the caller to run, which may
    * be a zero-length wait when nothing visible changes.
    */
   public Action updateDisplay( boolean animated )
   {
      Action action;
      if( !animated )
      {
         doUpdateDisplay();
         lastDisplay = Game.getGame().getLives();
         action = null;
      }
      else
      {
         int intCount = Game.getGame().getLives();
         if( intCount == lastDisplay )
            action = new WaitAction( 0 );
         else 
         {
            if( intCount > lastDisplay )
            {
               // The sound plays while the action is being built, not when it runs.
               SoundEffect.getSoundEffectNamed("extra_life.ogg").play();
               if( intCount <= 0 )
                  action = new WaitAction( 0 );
               else
                  action = makeGainLifeActionFrom( intCount - 1 );
            }
            else {
               if( intCount < 0 )
                  action = new WaitAction( 0 );
               else
                  action = makeLoseLifeActionFrom( intCount );
            }
            lastDisplay = intCount;
         }
      }
      return action;
   }
   
   /**
    * Shrinks the row back to three slots when the fourth is no longer needed, then redraws at once
    * without animation.
    */
   public void resetDisplay()
   {
      int intCount = Game.getGame().getLives();
      if( intCount <= MIN_LIGHTS && lights[MIN_LIGHTS] != null )
      {
         for( int i = MIN_LIGHTS; i < MAX_LIGHTS; ++i )
         {
            lights[i].removeFromParent();
            lights[i] = null;
         }
      }
      updateDisplay( false );
   }
   
   /**
    * Brings the sprites in line with the current lives. It switches modes through reallocateLights
    * when the needed sprite or label is not attached, then sets the label text or the full and
    * empty images.
    */
   private void doUpdateDisplay()
   {
      int intCount = Game.getGame().getLives();
      if( intCount > MAX_LIGHTS )
      {
         // A detached label means the display is still in light mode, so it is rebuilt for numeric
         // mode first.
         if( countDisplayLabel.getParentNode() == null )
         {
            reallocateLights();
         }
         countDisplayLabel.setText( "x" + intCount );
      }
      else
      {
         int i=0;
         for( i=0; i < intCount; ++i )
         {
            if( lights[i] == null || lights[i].getParentNode() == null )
               reallocateLights();
            lights[i].setImage( "life_full.png" );
         }
         // Slots past the count show as empty, but only if they are attached; slots outside the
         // row stay hidden.
         for( i = intCount; i < MAX_LIGHTS; ++i )
         {
            if( lights[i] != null && lights[i].getParentNode() != null )
               lights[i].setImage( "life_empty.png" );
         }
      }
   }

   private Action makeGainLifeActionFrom( int where )
   {
      Action action;
      // Going from four to five lives switches to numeric mode: everything pops off, then the
      // symbol light pops on and the label fades in.
      if( where == 4 )
      {
         // All lights pop off, then the symbol light pops on and the label fades in with the new number of lives.
         action = new SequenceAction( new Action[] {
               getPopOffAction(),
               new CallFunctionAction( new Runnable() {
                  @Override
                  public void run()
                  {
                     doUpdateDisplay();
                     countDisplayLabel.setOpacity( 0 );
                     lights[0].addAction( getPopOnAction( 4 ) );
                  }}),
               new FadeAction( countDisplayLabel, .1f, 1f ),
         });
      }
      else 
      {
         // The row is growing to four slots; doUpdateDisplay rebuilds it, and light 0 pops on at
         // its new place.
         if( where < 4 && lights[where] == null )
         {
            action = new CallFunctionAction( new Runnable(){
               @Override
               public void run()
               {
                  doUpdateDisplay();
                  lights[0].addAction( getPopOnAction( 0 ) );
               }} );
         }
         else 
         {
            // Place the glow over the new light, scale it up and fade it out
            getLightLocation( where, tempPoint );
            // Centre of the target light. For indexes of four and up this is the symbol light's
            // centre, since getLightLocation returns the symbol position there.
            final float x = tempPoint.x + .5f * lights[0].getWidth();
            final float y = tempPoint.y + .5f * lights[0].getHeight();
            action = new SequenceAction( new Action[] {
               new CompositeAction( new Action[] {
                  new CallFunctionAction( new Runnable() {
                     @Override
                     public void run()
                     {
                        doUpdateDisplay();
                        addSubview( lightSprite );
                        lightSprite.setScale( .67f );  
                        lightSprite.setOpacity( 1f );
                        lightSprite.setPosition( x, y );
                        // Particle positions are in the front particle layer's coordinates, so
                        // view coordinates are divided by that layer's X scale; for example, a
                        // scale of 2 halves both values.
                        float inverseScale = 1/scene.getFrontParticles().getScaleX();
                        ParticleProducer producer = new ParticleProducer( "sparkle_extralife.particle" );
                        producer.setPosition( x * inverseScale, y * inverseScale );
                        scene.getFrontParticles().addProducer( producer );
                     }}
                  ),
                  new ScaleAction( lightSprite, 0.36666667f, .67f, 1.33f ),
                  new SequenceAction( new Action[] {
                     new WaitAction( .2f/1.2f ),
                     new FadeAction( lightSprite, .2f, 0 ),
                  })
               }),
               new CommonAction.RemoveFromParentAction( lightSprite ),
            });   
         }
      }
      return action;
   }
   
   /**
    * Writes the top-left of slot index into destination. The row is right-aligned to the last
    * non-null slot, whether or not that slot is attached. Example: 3 slots, 40 px lights, a 960 px
    * screen and a 10 px right inset put index 0 at x = 960 - 3·40 - 10 = 830.
    */
   private Point getLightLocation( int index, Point destination )
   {
      if( index >= MAX_LIGHTS )
         destination = getNumericDisplaySymbolLocation( destination );
      else
      {
         int lightWidth = (int) lightSize.width;
         int endIndex = lights.length;
         // Counts slots up to the last allocated one, so at least lights[0] must exist.
         while( lights[endIndex-1] == null )
            --endIndex;
         destination.set( Director.nominalScreenSize.width - (endIndex - index) * lightWidth - insets.right, insets.top );
      }
      return destination;
   }

   private Action makeLoseLifeActionFrom( int where )
   {
      Action action;
      // Going from five lives to four returns to the four-light row.
      if( where == 4 )
      {
         // Pop off the symbol light while the label fades away
         action = new SequenceAction( new Action[] {
               new CompositeAction( new Action[] {
                  getPopOffAction( 0 ),
                  new FadeAction( countDisplayLabel, .1f, 0 ),
               }),
               new CallFunctionAction( new Runnable() {
                  @Override
                  public void run()
                  {
                     doUpdateDisplay();
                     // The label is faded to zero above; its opacity is restored here so it shows
                     // again the next time numeric mode is entered.
                     countDisplayLabel.setOpacity( 1 );
                     for( int i = 0; i < MAX_LIGHTS; ++i )
                     {
                        // All four slots exist here, because doUpdateDisplay rebuilds a row of
                        // four for four lives.
                        lights[i].addAction( getPopOnAction( i ) );
                     }
                  }}
               )
         });
      }
      else
      {
         // A glow appears over the lost light, then flies up and falls down while growing and fading out
         getLightLocation( where, tempPoint );
         final float x = tempPoint.x + .5f * lights[0].getWidth();
         final float y = tempPoint.y + .5f * lights[0].getHeight();
         // The initial vertical speed has the opposite sign to gravity, so the glow first moves
         // against gravity before falling to lightFallFinalY.
         float velY = -BallisticMoveAction.GRAVITY * 2.5f / 30;
         final Action fall = new BallisticMoveAction( lightSprite, x, y, x, lightFallFinalY, 
               velY, BallisticMoveAction.GRAVITY );
         action = new SequenceAction( new Action[] {
            new CompositeAction( new Action[] {
               new CallFunctionAction( new Runnable(){
                  @Override
                  public void run()
                  {
                     doUpdateDisplay();
                     addSubview( lightSprite );
                     lightSprite.setScale( .67f );  
                     lightSprite.setOpacity( 1f );
                     lightSprite.setPosition( x, y );
                  }} 
               ),
               fall,
               new ScaleAction( lightSprite, fall.getDuration(), .67f, 1.6f),
               new SequenceAction( new Action[] {
                  new WaitAction( .2f ),
                  new FadeAction( lightSprite, fall.getDuration() - .2f, 0 ),
               }),
            }),
            new CommonAction.RemoveFromParentAction( lightSprite ),
         });
      }
      return action;
   }
   
   /**
    * Lays out sprites for the current mode without changing their images. Numeric mode detaches
    * lights 1 and up but keeps them in the array; light mode detaches the label and right-aligns
    * max(lives, 3) slots.
    */
   private void reallocateLights()
   {
      int intCount = Game.getGame().getLives();
      if( intCount > MAX_LIGHTS )
      {
         for( int i = 1; i < lights.length; ++i )
         {
            if( lights[i] != null )
               lights[i].removeFromParent();
         }
         if( lights[0] == null )
            lights[0] = new AtlasSprite( "life_full.png", lightGroup );
         // The label gets room for three glyphs as wide as "8", scaled like the label, for example
         // "x12".
         int width = (int) (countDisplayLabel.getFont().getAdvanceForString( "8" ) * 3 * countDisplayLabel.getScaleX() );
         getNumericDisplaySymbolLocation( tempPoint );
         lights[0].setPosition( tempPoint );
         countDisplayLabel.setPosition( Director.nominalScreenSize.width - width - insets.right, insets.top );
         addSubview( countDisplayLabel );
      }
      else 
      {
         countDisplayLabel.removeFromParent();
         int width = lightGroup.getAtlas().getInfoForSprite( "life_full.png" ).width;
         int lightCount = intCount;
         if( lightCount < MIN_LIGHTS )
            lightCount = MIN_LIGHTS;
         
         for( int i = 0; i < lightCount; ++i )
         {
            if( lights[i]== null )
               lights[i] = new AtlasSprite( "life_full.png", lightGroup );
            else if( lights[i].getParentNode() == null )
               lightGroup.addSprite( lights[i] );
            // Same right-aligned layout that getLightLocation computes, with lightCount as the row
            // length.
            lights[i].setPosition( Director.nominalScreenSize.width - (lightCount - i) * width - insets.right, insets.top );
         }
      }
   }
   
   /**
    * From the right edge going left, the order is: right inset, label width, spacing, then one
    * light width; the y value is the top inset.
    */
   private Point getNumericDisplaySymbolLocation( Point destination )
   {
      int width = (int) ( countDisplayLabel.getFont().getAdvanceForString( "8" ) * 3 * countDisplayLabel.getScaleX() );
      destination.set( Director.nominalScreenSize.width - lightSize.width - labelLightSpacing - width - insets.right, 
            insets.top );
      return destination;
   }
   
   /**
    * Also includes detached slots, so in numeric mode hidden lights get pop-off actions too.
    */
   public Action getPopOffAction()
   {
      Vector<Action> toComposite = new Vector<Action>();
      for( int i = 0; i < lights.length; ++i )
      {
         if( lights[i] != null )
            toComposite.addElement( getPopOffAction( i ) );
      }
      return new CompositeAction( toComposite );
   }
   
   /**
    * Puts lights back at full scale in their resting rects after a pop-off. It uses lastDisplay to
    * decide whether only the symbol light or the whole row is restored.
    */
   public void undoPopOff()
   {
      if( lastDisplay > MAX_LIGHTS ) 
      {
         getNumericDisplaySymbolLocation( tempPoint );
         lights[0].setScale( 1 );
         lights[0].setPosition( tempPoint );         
      }
      else
      {
         for( int i = 0; i < lights.length; ++i )
         {
            if( lights[i] != null )
            {
               getLightLocation( i, tempPoint );
               lights[i].setScale( 1 );
               lights[i].setPosition( tempPoint );
            }
         }
      }
   }
   
   /**
    * Shrinks a light from its current rect: first out to 1.3 times its size about its centre, then
    * down to zero at the centre. Example: w = 40 gives an x of x - 6 and a width of 52, then x +
    * 20 and a width of 0, over about 0.167 s.
    */
   private Action getPopOffAction( int light )
   {
      float scale = 1.3f;
      float x = lights[light].getX();
      float y = lights[light].getY();
      float w = lightSize.width;
      float h = lightSize.height;
      float greatX = x - .5f * w * (scale - 1);
      float greatY = y - .5f * h * (scale - 1);
      float endX = x + .5f * w;
      float endY = y + .5f * h;
      AtlasSprite sprite = lights[light];
      return new SetRectAction( .05f/.3f, sprite, new float[][] { 
            new float[] { x, greatX, endX }, 
            new float[] { y, greatY, endY }, 
            new float[] { w, w * scale, 0 }, 
            new float[] { h, h * scale, 0 }, }
      );
   }
   
   /**
    * Reverse of a pop-off: the light grows from zero at the slot centre to 1.3 times its size,
    * then settles at its resting rect. Indexes of four and up animate lights[0] at the symbol
    * location.
    */
   private Action getPopOnAction( int light )
   {
      float scale = 1.3f;
      getLightLocation( light, tempPoint );
      float x = tempPoint.x;
      float y = tempPoint.y;
      float w = lightSize.width;
      float h = lightSize.height;
      float greatX = x - .5f * w * (scale - 1);
      float greatY = y - .5f * h * (scale - 1);
      float startX = x + .5f * w;
      float startY = y + .5f * h;
      int index;
      if( light >= MAX_LIGHTS )
         index = 0;
      else 
         index = light;
      return new SetRectAction( .05f/.3f, lights[index], new float[][] { 
            new float[] { startX, greatX, x }, 
            new float[] { startY, greatY, y }, 
            new float[] { 0, w * scale,  w }, 
            new float[] { 0, h * scale, h }, });
   }
   
   // InverseSquishable
   float curSquishAmount = 1;
   /**
    * Y scale as set by callers before squish. The scale actually applied is this value times
    * curSquishAmount.
    */
   float normalScaleY = 1;
   @Override
   public void setSquishAmount( float amount )
   {
      curSquishAmount = amount;
      // Sets the parent's scale directly, so the stored normal Y scale stays unchanged.
      super.setScaleY( normalScaleY * amount );
   }
   
   @Override
   public float getSquishAmount()
   {
      return curSquishAmount;
   }
   
   @Override
   public void setScale( float newScaleX, float newScaleY )
   {
      normalScaleY = newScaleY;
      // The X scale passes through unchanged; only Y is squished.
      super.setScale( newScaleX, curSquishAmount * newScaleY );
   }
   
   /**
    * Sets the scale of this view.  The Y scale is multiplied by the current
    * squish amount.
    * @param scaleFactor The new scale value.
    */
   @Override
   public void setScale(float scaleFactor)
   {
      normalScaleY = scaleFactor;
      super.setScale( scaleFactor, curSquishAmount * scaleFactor );
   }
   
   /**
    * Sets the unsquished Y scale; the current squish amount is still applied.
    * @param newScaleY The new value for scaleY
    */
   @Override
   public void setScaleY(float newScaleY)
   {
      normalScaleY = newScaleY;
      super.setScaleY( curSquishAmount * newScaleY );
   }
   
   /**
    * Gets the Y scale value, ignoring any squish effects.
    * @return The Y scale value.
    */
   @Override
   public float getScaleY()
   {
      return normalScaleY;
   }
}
