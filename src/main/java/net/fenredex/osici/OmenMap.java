/*
 * Holds one level: its dimensions, block and data bytes, spawn, name/author/creation time,
 * environment settings and entity list. It loads and saves that level in two formats. One is a
 * gzipped NBT .mclevel tree with Environment, Entities, Map and About compounds. The other is a
 * .dat file: a gzipped five-byte header followed by a Java-serialized Level object. Format is
 * chosen by file extension in the File constructor and in saveMapFile. Loading a .dat fills the
 * environment with fixed defaults and an empty entity list, because that format does not carry
 * them. All status messages go through the static editor reference oF, which must be set before
 * any load or save.
 */
package net.fenredex.osici;

import com.mojang.minecraft.level.Level;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jnbt.ByteArrayTag;
import org.jnbt.ByteTag;
import org.jnbt.CompoundTag;
import org.jnbt.IntTag;
import org.jnbt.ListTag;
import org.jnbt.LongTag;
import org.jnbt.NBTConstants;
import org.jnbt.NBTInputStream;
import org.jnbt.NBTOutputStream;
import org.jnbt.NBTUtils;
import org.jnbt.ShortTag;
import org.jnbt.StringTag;
import org.jnbt.Tag;

/**
 * Holds a level and reads and writes it as an .mclevel (NBT) or
 * a .dat file.
 */
public class OmenMap {

    /**
     * Static, so every map instance reports through the same editor; it is never set here.
     */
    public static Omen oF;
    int mapType;
    
    //Environment variables
    short SurroundingGroundHeight;
    /**
     * The environment values are written as Environment tags in .mclevel files. In .dat files they
     * are not stored, and loading one resets them to the defaults below.
     */
    byte SurroundingGroundType;
    short SurroundingWaterHeight;
    byte SurroundingWaterType;
    short CloudHeight;
    Color CloudColor;
    Color SkyColor;
    Color FogColor;
    byte SkyBrightness;
    
    CompoundTag master;
    /**
     * Entity list, kept as NBT and written back unchanged. .dat files replace it with an empty
     * compound list.
     */
    ListTag entities;
    CompoundTag env;
    CompoundTag mup;
    CompoundTag abt;
    
    /**
     * Extents of the block grid. Height is the axis a .dat Level calls depth, and length is the
     * one it calls height.
     */
    short width;
    short height;
    short length;

    /**
     * One byte per cell, with length width*height*length. data runs parallel to blocks with the
     * same indexing.
     */
    byte[] blocks;
    byte[] data;

    /**
     * Spawn coordinates. They are written to .mclevel as shorts, so values outside the short range
     * are truncated on save.
     */
    int spawnX;
    int spawnY;
    int spawnZ;
    /**
     * Spawn rotation, which only .dat files store. An .mclevel load leaves it at 0.
     */
    double rotSpawn = 0;

    String name;
    String author;
    long createdOn;

    public OmenMap()
    {
        // The no-argument constructor leaves size, blocks, data and the About fields unset, so
        // callers must fill them before saving.
        List<Tag> entityList = new ArrayList<Tag>();
        // Each entity is a compound tag. An empty list still writes an Entities tag.
        entities = new ListTag("Entities",NBTUtils.getTypeClass(NBTConstants.TYPE_COMPOUND),entityList);
        // These defaults are the same ones loadFromDatLevel assigns after reading a .dat file.
        SkyBrightness = (byte)100;
        CloudHeight = (short)66;
        SurroundingWaterHeight = (short)32;      //Defaults
        SurroundingGroundHeight = (short)23;
        SurroundingGroundType = (byte)2;
        SurroundingWaterType = (byte)8;
        SkyColor = new Color(153,204,255);
        FogColor = new Color(255,255,255);
        CloudColor = new Color(255,255,255);
    }

    public OmenMap(File file)
    {
        // The match is case-insensitive. A name ending in neither extension loads nothing and
        // leaves every field at its Java default.
        if(file.getName().toLowerCase().endsWith(".dat"))
        {
            loadFromDatLevel(file);
        }
        else if(file.getName().toLowerCase().endsWith(".mclevel"))
        {
            loadMap(file);
        }
    }
    
    public void loadMap(File file)
    {
        try(FileInputStream fileIn = new FileInputStream(file))
        {
            // Reads the whole gzipped NBT tree in one call. Each tag below is cast to its expected
            // type, so a missing or differently typed tag throws an unchecked exception that the
            // IOException handler does not catch.
            CompoundTag master = (CompoundTag) new NBTInputStream(new GZIPInputStream(fileIn)).readTag();
            Map<String, Tag> masterTagValue = master.getValue();
            CompoundTag envTag = (CompoundTag) masterTagValue.get("Environment");
            Map<String, Tag> envTagValue = envTag.getValue();
            SurroundingGroundHeight = ((ShortTag) envTagValue.get("SurroundingGroundHeight")).getValue();
            SurroundingGroundType = ((ByteTag) envTagValue.get("SurroundingGroundType")).getValue();
            SurroundingWaterHeight = ((ShortTag) envTagValue.get("SurroundingWaterHeight")).getValue();
            SurroundingWaterType = ((ByteTag) envTagValue.get("SurroundingWaterType")).getValue();
            CloudHeight = ((ShortTag) envTagValue.get("CloudHeight")).getValue();
            // Colors are stored as packed RGB ints. This Color constructor ignores any alpha bits
            // that saveMCLevel's getRGB wrote.
            CloudColor = new Color(((IntTag) envTagValue.get("CloudColor")).getValue());
            SkyColor = new Color(((IntTag) envTagValue.get("SkyColor")).getValue());
            FogColor = new Color(((IntTag) envTagValue.get("FogColor")).getValue());
            SkyBrightness = ((ByteTag) envTagValue.get("SkyBrightness")).getValue();
            entities = (ListTag) masterTagValue.get("Entities");

            CompoundTag mapTag = (CompoundTag) masterTagValue.get("Map");
            Map <String, Tag> mapTagValue = mapTag.getValue();

            // Spawn is a list of three shorts in x, y, z order, mirroring how saveMCLevel writes
            // it.
            List<Tag> spawnTag = ((ListTag) mapTagValue.get("Spawn")).getValue();
            spawnX = ((ShortTag)spawnTag.get(0)).getValue();
            spawnY = ((ShortTag)spawnTag.get(1)).getValue();
            spawnZ = ((ShortTag)spawnTag.get(2)).getValue();

            width = ((ShortTag) mapTagValue.get("Width")).getValue();
            height = ((ShortTag) mapTagValue.get("Height")).getValue();
            length = ((ShortTag) mapTagValue.get("Length")).getValue();
            // The arrays are taken from the tags as they are. The code does not check their length
            // against width*height*length.
            blocks = ((ByteArrayTag) mapTagValue.get("Blocks")).getValue();
            data = ((ByteArrayTag) mapTagValue.get("Data")).getValue();

            CompoundTag abtTag = (CompoundTag) masterTagValue.get("About");
            Map <String, Tag> abtTagValue = abtTag.getValue();

            name = ((StringTag)abtTagValue.get("Name")).getValue();
            author = ((StringTag)abtTagValue.get("Author")).getValue();
            createdOn = ((LongTag) abtTagValue.get("CreatedOn")).getValue();
        }
        catch(IOException e)
        {
            // On an I/O error the fields read so far keep their new values and the rest keep their
            // old ones.
            e.printStackTrace();
        }
    }

    /**
     * Saves as .mclevel if the file name ends with it, otherwise as .dat.
     * 
     * @param file the file to write to.
     */
    public void saveMapFile(File file)
    {
        if(file.getName().toLowerCase().endsWith(".mclevel"))
        {
            saveMCLevel(file);
        }
        else
        {
            saveToDatLevel(file);
        }
    }

    /**
     * Writes .mclevel file to a NBT Compound.
     * 
     * @param file destination file to write to.
     */
    public void saveMCLevel(File file)
    {
        try(FileOutputStream fileOut = new FileOutputStream(file))
        {
            // Closing nbtOut finishes the gzip stream and closes fileOut. The try-with-resources
            // close that follows then has nothing left to flush.
            NBTOutputStream nbtOut = new NBTOutputStream(new GZIPOutputStream(fileOut));
            Map<String, Tag> masterMap = new HashMap<String, Tag>();

            
            //Blocks of type 50 with data 0 get data 13.
            for(int i = 0; i < blocks.length; i++)
            {
                // This rewrites the map's own data array before writing, so the change stays in
                // memory after the save. It relies on data being at least as long as blocks.
                if(blocks[i] == (byte)50 && data[i] == (byte)0)
                {
                    data[i] = (byte)13;
                }
            }
            
            //Environment tag and map
            Map<String,Tag> envMap = new HashMap<String,Tag>();
            ShortTag surroundingGroundHeight = new ShortTag("SurroundingGroundHeight",SurroundingGroundHeight);
            ByteTag surroundingGroundType = new ByteTag("SurroundingGroundType",SurroundingGroundType);
            ShortTag surroundingWaterHeight = new ShortTag("SurroundingWaterHeight",SurroundingWaterHeight);
            ByteTag surroundingWaterType = new ByteTag("SurroundingWaterType",SurroundingWaterType);
            ShortTag cloudHeight = new ShortTag("CloudHeight",CloudHeight);
            // getRGB packs the color, alpha included, into one int.
            IntTag cloudColor = new IntTag("CloudColor",CloudColor.getRGB());
            IntTag skyColor = new IntTag("SkyColor",SkyColor.getRGB());
            IntTag fogColor = new IntTag("FogColor",FogColor.getRGB());
            ByteTag skyBrightness = new ByteTag("SkyBrightness",SkyBrightness);
            envMap.put(surroundingGroundHeight.getName(),surroundingGroundHeight);
            envMap.put(surroundingGroundType.getName(),surroundingGroundType);
            envMap.put(surroundingWaterHeight.getName(),surroundingWaterHeight);
            envMap.put(surroundingWaterType.getName(),surroundingWaterType);
            envMap.put(cloudHeight.getName(),cloudHeight);
            envMap.put(cloudColor.getName(),cloudColor);
            envMap.put(skyColor.getName(),skyColor);
            envMap.put(fogColor.getName(),fogColor);
            envMap.put(skyBrightness.getName(),skyBrightness);
            CompoundTag envTag = new CompoundTag("Environment",envMap);
            
            //Map map
            Map<String,Tag> mapMap = new HashMap<String,Tag>();
            ShortTag widthTag = new ShortTag("Width",width);
            ShortTag heightTag = new ShortTag("Height",height);
            ShortTag lengthTag = new ShortTag("Length",length);
            ByteArrayTag blocksTag = new ByteArrayTag("Blocks",blocks);
            ByteArrayTag dataTag = new ByteArrayTag("Data",data);
            List<Tag> spawnList = new ArrayList<Tag>();
            // List elements are unnamed; only their order (x, y, z) carries meaning, as loadMap
            // reads them back by position.
            ShortTag spawnX = new ShortTag("",(short)this.spawnX);
            ShortTag spawnY = new ShortTag("",(short)this.spawnY);
            ShortTag spawnZ = new ShortTag("",(short)this.spawnZ);
            spawnList.add(spawnX);
            spawnList.add(spawnY);
            spawnList.add(spawnZ);
            // The list's element type must be declared as short, even when it is written empty.
            ListTag spawnTag = new ListTag("Spawn",NBTUtils.getTypeClass(NBTConstants.TYPE_SHORT),spawnList);
            mapMap.put(widthTag.getName(),widthTag);
            mapMap.put(heightTag.getName(),heightTag);
            mapMap.put(lengthTag.getName(),lengthTag);
            mapMap.put(blocksTag.getName(),blocksTag);
            mapMap.put(dataTag.getName(),dataTag);
            mapMap.put(spawnTag.getName(),spawnTag);
            CompoundTag mapTag = new CompoundTag("Map",mapMap);
            
            //About tag
            Map<String,Tag> aboutMap = new HashMap<String,Tag>();
            StringTag name = new StringTag("Name",this.name);
            StringTag author = new StringTag("Author",this.author);
            LongTag createdOn = new LongTag("CreatedOn",this.createdOn);
            aboutMap.put(name.getName(),name);
            aboutMap.put(author.getName(),author);
            aboutMap.put(createdOn.getName(),createdOn);
            CompoundTag aboutTag = new CompoundTag("About",aboutMap);
            
            masterMap.put(envTag.getName(),envTag);
            // The entity list is written as held: loaded from the file, or empty if the map came
            // from a .dat or the default constructor.
            masterMap.put(entities.getName(),entities);
            masterMap.put(mapTag.getName(),mapTag);
            masterMap.put(aboutTag.getName(),aboutTag);
            // Tags are collected in HashMaps, so child order inside each compound is not fixed.
            // Readers look tags up by name, as loadMap does.
            CompoundTag masterTag = new CompoundTag("MinecraftLevel",masterMap);
            
            nbtOut.writeTag(masterTag);
            nbtOut.close();
            oF.println("File Saved to '" + file.getName() + "' successfully.");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the level as a gzipped, serialized Level after a 5 byte header.
     * Blocks above 49 only cause a warning.
     * 
     * @param file destination file to write to.
     * @return always false
     */
    public boolean saveToDatLevel(File file)
    {
        try(FileOutputStream fileOut = new FileOutputStream(file))
        {
            // The axes are renamed when going into the Level: map height becomes Level depth, and
            // map length becomes Level height, the reverse of loadFromDatLevel.
            Level level = new Level();
            level.name = name;
            level.creator = author;
            level.createTime = createdOn;
            level.width = width;
            level.height = length;
            level.depth = height;
            level.xSpawn = spawnX;
            level.ySpawn = spawnY;
            level.zSpawn = spawnZ;
            level.rotSpawn = (float)rotSpawn;
            // The Level gets the same blocks array, not a copy. Data bytes and environment
            // settings are not written to this format.
            level.blocks = blocks;
            boolean warn = false;
            for(int i = 0; i < level.blocks.length; i++)
            {
                // Bytes are signed, so only block ids 50 to 127 set the flag; larger ids read as
                // negative and pass silently.
                if(level.blocks[i] > (byte)49) warn = true;
            }
            if(warn)
            {
                oF.println("Warning: Multiplayer map contains indev blocks. " +
                        "These may not be supported.");
            }

            //Save to gzip format
            GZIPOutputStream out = new GZIPOutputStream(fileOut);

            // The same five bytes that loadFromDatLevel checks: four fixed marker bytes, then a
            // version byte it accepts up to 2.
            byte[] header = new byte[]
            {
                39, 27, -73, -120, 2
            };
            // The header goes inside the gzip stream, ahead of the serialized object, not before
            // the compressed data.
            out.write(header, 0, header.length);

            // Closing oout before out closes the stream chain in order; the second close finds it
            // already closed.
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(level);
            oout.close();
            out.close();
            oF.println("File Saved to '" + file.getName() + "' successfully.");
        }
        catch(IOException e)
        {
            oF.println("Unable to save file.");
            e.printStackTrace();
        }
        // Every path returns false, including a successful save.
        return false;
    }

    public boolean loadFromDatLevel(File file) 
    {
        try(FileInputStream fileIn = new FileInputStream(file))
        {
            GZIPInputStream in = new GZIPInputStream(fileIn);
            byte[] header = new byte[5];
            // A single read is expected to return all five header bytes before the checks below.
            in.read(header, 0, header.length);
            // Only the first four bytes are compared as the format marker. A mismatch prints them
            // and loads nothing.
            if(!(header[0] == 39 && header[1] == 27 && header[2] == -73 && header[3] == -120))
            {
                oF.println("Unsupported file type. Level not loaded." + header[0] + " " +
                        header[1] + " " + header[2] + " " + header[3]);
                return false;
            }
            // Version bytes up to 2 are accepted, and higher ones are refused before any
            // deserialization.
            if(header[4] > 2)
            {
                oF.println("Multiplayer Level version " + header[4] + " detected. " +
                        "This editor supports version 2.");
                return false;
            }

            // The stream only resolves classes accepted by isLevelClass and refuses any proxy
            // class. A file naming another type fails with InvalidClassException, which is
            // reported through the IOException handler.
            ObjectInputStream oin = new ObjectInputStream(in)
            {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if(!isLevelClass(desc.getName()))
                    {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in level file");
                    }
                    return super.resolveClass(desc);
                }

                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                {
                    throw new InvalidClassException("Proxy classes are not expected in level file");
                }
            };
            Level level = (Level) oin.readObject();
            level.initTransient();
            blocks = level.blocks;
            // The .dat format has no data bytes, so data is a zeroed array sized to the grid.
            data = new byte[level.width * level.depth * level.height];
            spawnX = level.xSpawn;
            spawnY = level.ySpawn;
            spawnZ = level.zSpawn;
            // Dimensions are narrowed to short. The Level's depth becomes this map's height and
            // its height becomes this map's length, the reverse of saveToDatLevel.
            width = (short)level.width;
            height = (short)level.depth;
            length = (short)level.height;
            rotSpawn = level.rotSpawn;
            name = level.name;
            author = level.creator;
            createdOn = level.createTime;
            // The environment and entity list are reset to the same values the no-argument
            // constructor sets, because the file carries none of them.
            SkyColor = new Color(153,204,255);
            FogColor = new Color(255,255,255);
            CloudColor = new Color(255,255,255);
            SkyBrightness = (byte)100;
            CloudHeight = (short)66;
            SurroundingWaterType = (byte)8;
            SurroundingGroundType = (byte)2;
            SurroundingWaterHeight = (short)32;
            SurroundingGroundHeight = (short)23;
            List<Tag> entityList = new ArrayList<Tag>();
            entities = new ListTag("Entities",NBTUtils.getTypeClass(NBTConstants.TYPE_COMPOUND),entityList);
            in.close();
            oin.close();
            oF.println("Multiplayer Level " + file.getName() + " loaded successfully.");
        }
        catch(FileNotFoundException e)
        {
            // This handler must come before the IOException one: FileNotFoundException is its
            // subclass, and Java rejects a subclass catch placed after its superclass.
            oF.println("Unable to load level file: " + file.getName());
            return false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            oF.println("Unable to load level file: " + file.getName());
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
            oF.println("Unable to find the level class. Check whether minecraft-server.jar is in your classpath.");
        }
        // Every path returns false, including a successful load, so success shows only in the
        // printed message.
        return false;
    }
    
    /**
     * Accepts a serialized class name if it is under java. or com.mojang.minecraft. Array names
     * are unwrapped first. "[[I" passes as a primitive array, and
     * "[Lcom.mojang.minecraft.level.Level;" is reduced to its element class.
     */
    private static boolean isLevelClass(String name)
    {
        int i = 0;
        // Counts leading '[' characters, one per array dimension.
        while(i < name.length() && name.charAt(i) == '[')
        {
            i++;
        }
        if(i > 0)
        {
            // A name made only of brackets has no element type and is refused.
            if(i == name.length())
            {
                return false;
            }
            if(name.charAt(i) != 'L')
            {
                // With a non-'L' element, exactly one type character must follow the brackets.
                // "[B" passes, "[BX" does not.
                return name.length() == i + 1;
            }
            // An object element needs a trailing ';' and at least one name character, so "[L;" is
            // refused.
            if(!name.endsWith(";") || name.length() < i + 3)
            {
                return false;
            }
            // Strips the brackets, the 'L' and the ';', leaving the element class name for the
            // prefix test.
            name = name.substring(i + 1, name.length() - 1);
        }
        return name.startsWith("java.") || name.startsWith("com.mojang.minecraft.");
    }

    public String toString()
    {
        // Returns a fixed name, which does not vary with the loaded level.
        return "OmenMap";
    }
}
