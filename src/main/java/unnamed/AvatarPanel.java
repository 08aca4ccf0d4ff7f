package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel which fetches the avatar of a user
 * and displays it on the user's location on the map.
 */
public final class AvatarPanel extends LayoutItem implements ResponseListener
{
    private MapView layout;

    /* data for the server request and the location */
    private GridController model;

    /* avatar shown on the map */
    private Image avatarImage;

    public AvatarPanel(BaseCanvas canvas, GridController model, MapView layout)
    {
        this.style = canvas;
        this.model = model;
        this.layout = layout;
        // The default avatar is loaded up front, so paint has an image before any response
        // arrives.
        this.avatarImage = ImageUtil.getImage(1);
    }

    public final void paint(Graphics g)
    {
        /* finds the location on the canvas */
        Point screenPoint = layout.toScreenPoint(new GeoPoint(
            model.locationSettings.longitude, model.locationSettings.latitude
        ));

        /* paints it as a speech bubble */
        if(avatarImage != null)
        {
            // The bubble is drawn at the user's screen position and skipped while avatarImage is
            // null.
            DrawUtil.drawSpeechBubble(
                g, avatarImage, screenPoint.posX, screenPoint.posY,
                6646268, 1777914
            );
        }
    }

    public final void paint(Graphics g, int size)
    {
    }
    
    public final void loadAvatar()
    {
        String url = new StringBuffer().append(
            model.servletUrl
        ).append("getUserAvatarImage?pk_sUserNames=").append(
            model.locationSettings.username
        ).toString();

        NetworkTask task = new NetworkTask(this, layout.canvas, url, 1000, 101);
        task.showAlert = false;
        task.submit();
    }

    public final void onResponse(
        Displayable view, byte[] response, int messageCode, int protocol,
        Object extra
    )
    {
        /* store the received avatar image, or the default one on error */
        String stringRepresentation = new String(response);

        // The response is read as text only to check for an ERROR reply, which resets the default
        // avatar. Anything else is decoded as image data, with the default image passed along. On
        // an exception the current avatar is kept.
        try
        {
            String[] fields = TextUtil.split(stringRepresentation, "|");

            if(fields[0].startsWith("ERROR"))
            {
                avatarImage = ImageUtil.getImage(1);
            }
            else
            {
                avatarImage = NetworkTask.decodeImages(
                    response, ImageUtil.getImage(1)
                )[0];
            }
        }
        catch(Exception ex)
        {
            return;
        }
    }
}
