/*
 * Turns one metadata Field into a flat transfer object, copying its own attributes and adding
 * values looked up elsewhere: the owning entity's name, the labels of the entities it cites,
 * dropdown options from DictCache for "radio" fields, option strings from OptionsCache for
 * "checkbox" fields, and a default value parsed by field type. The Field constructor runs
 * setFieldAttrs once. The no-argument constructor leaves everything empty so the setters can fill
 * it instead. setFieldAttrs only assigns the parts that apply to the given Field, so calling it
 * again on a used instance can leave options, cited labels or a default from the earlier field in
 * place. Equality, hashing and toString cover every field.
 */
package com.dravovel.dto;

import com.alibaba.fastjson.JSON;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.functional.dict.DictOption;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.extra.CiteExtra;
import com.dravovel.metadata.manage.field.extra.DecimalExtra;
import com.dravovel.metadata.manage.field.extra.IntExtra;
import com.dravovel.metadata.manage.field.extra.SerialNumberExtra;
import com.dravovel.program.cache.OptionsCache;
import com.dravovel.system.Beans;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Every field has a plain getter and setter with no checks, so any value, including null, can be
 * set from outside after construction.
 */
@ApiModel("字段信息")
public class FieldInfoDTO {
    @ApiModelProperty("字段内部名")
    String name;
    /**
     * Integer code of the owning entity; setFieldAttrs also uses it to look up entityName.
     */
    @ApiModelProperty("实体code")
    int entityCode;
    @ApiModelProperty("字段显示名")
    String label;
    @ApiModelProperty("字段类型")
    String type;
    @ApiModelProperty("字段类型显示名")
    String typeLabel;
    @ApiModelProperty("系统字段")
    boolean system;
    @ApiModelProperty("可创建")
    boolean creatable;
    @ApiModelProperty("可修改")
    boolean modifiable;
    @ApiModelProperty("幽灵字段")
    boolean ghost;
    /**
     * Name of the single entity this field refers to; when it is non-empty, setFieldAttrs resolves
     * its label into citedLabel.
     */
    @ApiModelProperty("引用的实体")
    String cited;
    /**
     * Several referenced entities, kept index-aligned with citesLabel by setFieldAttrs.
     */
    @ApiModelProperty("引用的实体(多)")
    String[] cites;
    @ApiModelProperty("引用的实体显示名")
    String citedLabel;
    @ApiModelProperty("引用的实体显示名(多)")
    String[] citesLabel;
    @ApiModelProperty("物理字段名")
    String column;

    /**
     * Filled by setFieldAttrs only when the field type name is exactly "radio"; otherwise it stays
     * null on a fresh instance.
     */
    @ApiModelProperty("选项（下拉字段用）")
    List<DictOption> dictOptions;
    /**
     * Filled by setFieldAttrs only when the field type name is exactly "checkbox".
     */
    @ApiModelProperty("选项（多选字段用）")
    List<String> options;

    /**
     * Declared as Object because it holds a parsed JSON array for checkbox fields and the raw
     * string for every other type.
     */
    @ApiModelProperty("默认值")
    Object defaultValue;

    @ApiModelProperty("数字字段扩展选项")
    DecimalExtra decimalExtra;
    @ApiModelProperty("序列号字段扩展选项")
    SerialNumberExtra serialNumberExtra;
    @ApiModelProperty("整数字段扩展选项")
    IntExtra intExtra;
    @ApiModelProperty("引用字段扩展选项")
    CiteExtra citeExtra;

    /**
     * Looked up from entityCode rather than copied from the Field.
     */
    @ApiModelProperty("元实体名称")
    String entityName;

    /**
     * f and its field type must be non-null, because setFieldAttrs dereferences both straight
     * away.
     */
    public FieldInfoDTO(Field f) {
        setFieldAttrs(f);
    }

    /**
     * Copies plain attributes first, then resolves labels, options and the default value, several
     * of which read fields assigned earlier in this same method.
     */
    public void setFieldAttrs(Field f) {
        setName(f.getName());
        setLabel(f.getLabel());
        setSystem(f.isSystem());
        // The type name set here is what the switch on the default value reads later, so it must
        // be assigned before that step.
        setType(f.getFieldType().getName());
        setTypeLabel(f.getFieldType().getLabel());
        setColumn(f.getColumn());
        setEntityCode(f.getEntityCode());
        // Reads the entityCode field set on the previous line rather than f, so this step has to
        // stay after setEntityCode.
        setEntityName(MetadataHelper.checkAndGetEntity(entityCode).getName());
        setCited(f.getCited());
        setDecimalExtra(f.getDecimalExtra());
        setIntExtra(f.getIntExtra());
        setSerialNumberExtra(f.getSerialNumberExtra());
        setCiteExtra(f.getCiteExtra());
        setCreatable(f.isCreatable());
        setModifiable(f.isModifiable());
        setGhost(f.isGhost());
        // Reads the cited field just assigned; a null or empty value skips the lookup and leaves
        // citedLabel unchanged.
        if (StringUtils.isNotEmpty(cited)) {
            setCitedLabel(MetadataHelper.checkAndGetEntity(cited).getLabel());
        }
        // The type name is compared as a literal string, so only the exact name "radio" loads
        // dictionary options, keyed by the field's entity code and name.
        if (f.getFieldType().getName().equals("radio")) {
            //下拉选项
            setDictOptions(DictCache.getInstance().getOptions(f.getEntityCode(), f.getName()));
        }
        // The option list comes from the OptionsCache instance that Beans returns, keyed the same
        // way as the dictionary lookup above.
        if (f.getFieldType().getName().equals("checkbox")) {
            //多选选项
            setOptions(Beans.get(OptionsCache.class).getOptions(f.getEntityCode(), f.getName()));
        }
        // A null or empty cites array skips this block, so cites and citesLabel keep whatever they
        // held before.
        if (f.getCites() != null && f.getCites().length > 0) {
            setCites(f.getCites());
            // Builds a parallel array so that citesLabel[i] is the label of cites[i]; for example,
            // cites {"a","b"} yields {label of a, label of b}.
            String[] labels = new String[f.getCites().length];
            for (int i = 0; i < f.getCites().length; i++) {
                labels[i] = MetadataHelper.getEntityLabel(f.getCites()[i]);
            }
            setCitesLabel(labels);
        }
        //默认值
        String fieldDefaultValue = f.getDefaultValue();
        // A null or empty default leaves defaultValue untouched instead of setting an empty
        // string.
        if (StringUtils.isNotEmpty(fieldDefaultValue)) {
            switch (type) {
                // Checkbox defaults are stored as JSON array text and parsed by fastjson into a
                // list, so the text ["x","y"] becomes a two-element array.
                case "checkbox": {
                    setDefaultValue(JSON.parseArray(fieldDefaultValue));
                    break;
                }
                default: {
                    // Every other type keeps the stored text as is; a number default such as "10"
                    // stays the string "10".
                    setDefaultValue(fieldDefaultValue);
                    break;
                }
            }
        }


    }

    /**
     * Leaves strings, lists and extras null, the int 0 and the booleans false until setters or
     * setFieldAttrs fill them.
     */
    public FieldInfoDTO() {
    }

    public String getName() {
        return this.name;
    }

    public int getEntityCode() {
        return this.entityCode;
    }

    public String getLabel() {
        return this.label;
    }

    public String getType() {
        return this.type;
    }

    public String getTypeLabel() {
        return this.typeLabel;
    }

    public boolean isSystem() {
        return this.system;
    }

    public boolean isCreatable() {
        return this.creatable;
    }

    public boolean isModifiable() {
        return this.modifiable;
    }

    public boolean isGhost() {
        return this.ghost;
    }

    public String getCited() {
        return this.cited;
    }

    public String[] getCites() {
        return this.cites;
    }

    public String getCitedLabel() {
        return this.citedLabel;
    }

    public String[] getCitesLabel() {
        return this.citesLabel;
    }

    public String getColumn() {
        return this.column;
    }

    public List<DictOption> getDictOptions() {
        return this.dictOptions;
    }

    public List<String> getOptions() {
        return this.options;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public DecimalExtra getDecimalExtra() {
        return this.decimalExtra;
    }

    public SerialNumberExtra getSerialNumberExtra() {
        return this.serialNumberExtra;
    }

    public IntExtra getIntExtra() {
        return this.intExtra;
    }

    public CiteExtra getCiteExtra() {
        return this.citeExtra;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setEntityCode(final int entityCode) {
        this.entityCode = entityCode;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setTypeLabel(final String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public void setSystem(final boolean system) {
        this.system = system;
    }

    public void setCreatable(final boolean creatable) {
        this.creatable = creatable;
    }

    public void setModifiable(final boolean modifiable) {
        this.modifiable = modifiable;
    }

    public void setGhost(final boolean ghost) {
        this.ghost = ghost;
    }

    public void setCited(final String cited) {
        this.cited = cited;
    }

    public void setCites(final String[] cites) {
        this.cites = cites;
    }

    public void setCitedLabel(final String citedLabel) {
        this.citedLabel = citedLabel;
    }

    public void setCitesLabel(final String[] citesLabel) {
        this.citesLabel = citesLabel;
    }

    public void setColumn(final String column) {
        this.column = column;
    }

    public void setDictOptions(final List<DictOption> dictOptions) {
        this.dictOptions = dictOptions;
    }

    public void setOptions(final List<String> options) {
        this.options = options;
    }

    public void setDefaultValue(final Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDecimalExtra(final DecimalExtra decimalExtra) {
        this.decimalExtra = decimalExtra;
    }

    public void setSerialNumberExtra(final SerialNumberExtra serialNumberExtra) {
        this.serialNumberExtra = serialNumberExtra;
    }

    public void setIntExtra(final IntExtra intExtra) {
        this.intExtra = intExtra;
    }

    public void setCiteExtra(final CiteExtra citeExtra) {
        this.citeExtra = citeExtra;
    }

    public void setEntityName(final String entityName) {
        this.entityName = entityName;
    }

    /**
     * Compares every field; the two String arrays are compared by content through
     * Arrays.deepEquals rather than by reference.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FieldInfoDTO)) return false;
        final FieldInfoDTO other = (FieldInfoDTO) o;
        // The reverse canEqual check keeps equality symmetric when a subclass overrides canEqual
        // to reject plain instances.
        if (!other.canEqual(this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        if (this.getEntityCode() != other.getEntityCode()) return false;
        final Object this$label = this.getLabel();
        final Object other$label = other.getLabel();
        if (this$label == null ? other$label != null : !this$label.equals(other$label)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$typeLabel = this.getTypeLabel();
        final Object other$typeLabel = other.getTypeLabel();
        if (this$typeLabel == null ? other$typeLabel != null : !this$typeLabel.equals(other$typeLabel)) return false;
        if (this.isSystem() != other.isSystem()) return false;
        if (this.isCreatable() != other.isCreatable()) return false;
        if (this.isModifiable() != other.isModifiable()) return false;
        if (this.isGhost() != other.isGhost()) return false;
        final Object this$cited = this.getCited();
        final Object other$cited = other.getCited();
        if (this$cited == null ? other$cited != null : !this$cited.equals(other$cited)) return false;
        // Two null arrays count as equal here, but a null array and an empty one do not.
        if (!Arrays.deepEquals(this.getCites(), other.getCites())) return false;
        final Object this$citedLabel = this.getCitedLabel();
        final Object other$citedLabel = other.getCitedLabel();
        if (this$citedLabel == null ? other$citedLabel != null : !this$citedLabel.equals(other$citedLabel))
            return false;
        if (!Arrays.deepEquals(this.getCitesLabel(), other.getCitesLabel())) return false;
        final Object this$column = this.getColumn();
        final Object other$column = other.getColumn();
        if (this$column == null ? other$column != null : !this$column.equals(other$column)) return false;
        final Object this$dictOptions = this.getDictOptions();
        final Object other$dictOptions = other.getDictOptions();
        if (this$dictOptions == null ? other$dictOptions != null : !this$dictOptions.equals(other$dictOptions))
            return false;
        final Object this$options = this.getOptions();
        final Object other$options = other.getOptions();
        if (this$options == null ? other$options != null : !this$options.equals(other$options)) return false;
        final Object this$defaultValue = this.getDefaultValue();
        final Object other$defaultValue = other.getDefaultValue();
        // The default is compared with its own equals, so a parsed checkbox array only matches
        // another list with the same elements.
        if (this$defaultValue == null ? other$defaultValue != null : !this$defaultValue.equals(other$defaultValue))
            return false;
        final Object this$decimalExtra = this.getDecimalExtra();
        final Object other$decimalExtra = other.getDecimalExtra();
        if (this$decimalExtra == null ? other$decimalExtra != null : !this$decimalExtra.equals(other$decimalExtra))
            return false;
        final Object this$serialNumberExtra = this.getSerialNumberExtra();
        final Object other$serialNumberExtra = other.getSerialNumberExtra();
        if (this$serialNumberExtra == null ? other$serialNumberExtra != null : !this$serialNumberExtra.equals(other$serialNumberExtra))
            return false;
        final Object this$intExtra = this.getIntExtra();
        final Object other$intExtra = other.getIntExtra();
        if (this$intExtra == null ? other$intExtra != null : !this$intExtra.equals(other$intExtra)) return false;
        final Object this$citeExtra = this.getCiteExtra();
        final Object other$citeExtra = other.getCiteExtra();
        if (this$citeExtra == null ? other$citeExtra != null : !this$citeExtra.equals(other$citeExtra)) return false;
        final Object this$entityName = this.getEntityName();
        final Object other$entityName = other.getEntityName();
        if (this$entityName == null ? other$entityName != null : !this$entityName.equals(other$entityName))
            return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to stop equality with instances of this class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FieldInfoDTO;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike; changing any field while
        // the object sits in a hash set or map key strands it under the old hash.
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        // A null contributes the constant 43, so a null name makes the first step 1 * 59 + 43 =
        // 102.
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        result = result * PRIME + this.getEntityCode();
        final Object $label = this.getLabel();
        result = result * PRIME + ($label == null ? 43 : $label.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $typeLabel = this.getTypeLabel();
        result = result * PRIME + ($typeLabel == null ? 43 : $typeLabel.hashCode());
        // Booleans contribute 79 for true and 97 for false, keeping the two states apart in the
        // sum.
        result = result * PRIME + (this.isSystem() ? 79 : 97);
        result = result * PRIME + (this.isCreatable() ? 79 : 97);
        result = result * PRIME + (this.isModifiable() ? 79 : 97);
        result = result * PRIME + (this.isGhost() ? 79 : 97);
        final Object $cited = this.getCited();
        result = result * PRIME + ($cited == null ? 43 : $cited.hashCode());
        // deepHashCode hashes the array contents, matching the content comparison in equals.
        result = result * PRIME + Arrays.deepHashCode(this.getCites());
        final Object $citedLabel = this.getCitedLabel();
        result = result * PRIME + ($citedLabel == null ? 43 : $citedLabel.hashCode());
        result = result * PRIME + Arrays.deepHashCode(this.getCitesLabel());
        final Object $column = this.getColumn();
        result = result * PRIME + ($column == null ? 43 : $column.hashCode());
        final Object $dictOptions = this.getDictOptions();
        result = result * PRIME + ($dictOptions == null ? 43 : $dictOptions.hashCode());
        final Object $options = this.getOptions();
        result = result * PRIME + ($options == null ? 43 : $options.hashCode());
        final Object $defaultValue = this.getDefaultValue();
        result = result * PRIME + ($defaultValue == null ? 43 : $defaultValue.hashCode());
        final Object $decimalExtra = this.getDecimalExtra();
        result = result * PRIME + ($decimalExtra == null ? 43 : $decimalExtra.hashCode());
        final Object $serialNumberExtra = this.getSerialNumberExtra();
        result = result * PRIME + ($serialNumberExtra == null ? 43 : $serialNumberExtra.hashCode());
        final Object $intExtra = this.getIntExtra();
        result = result * PRIME + ($intExtra == null ? 43 : $intExtra.hashCode());
        final Object $citeExtra = this.getCiteExtra();
        result = result * PRIME + ($citeExtra == null ? 43 : $citeExtra.hashCode());
        final Object $entityName = this.getEntityName();
        result = result * PRIME + ($entityName == null ? 43 : $entityName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Arrays are printed with deepToString, so the entity names show instead of an array
        // identity.
        return "FieldInfoDTO(name=" + this.getName() + ", entityCode=" + this.getEntityCode() + ", label=" + this.getLabel() + ", type=" + this.getType() + ", typeLabel=" + this.getTypeLabel() + ", system=" + this.isSystem() + ", creatable=" + this.isCreatable() + ", modifiable=" + this.isModifiable() + ", ghost=" + this.isGhost() + ", cited=" + this.getCited() + ", cites=" + Arrays.deepToString(this.getCites()) + ", citedLabel=" + this.getCitedLabel() + ", citesLabel=" + Arrays.deepToString(this.getCitesLabel()) + ", column=" + this.getColumn() + ", dictOptions=" + this.getDictOptions() + ", options=" + this.getOptions() + ", defaultValue=" + this.getDefaultValue() + ", decimalExtra=" + this.getDecimalExtra() + ", serialNumberExtra=" + this.getSerialNumberExtra() + ", intExtra=" + this.getIntExtra() + ", citeExtra=" + this.getCiteExtra() + ", entityName=" + this.getEntityName() + ")";
    }
}
