/*
 * Models a navigation definition for a Swagger API: a list of navigation groups plus a flag
 * marking it public. equals and hashCode combine both fields and compare the group list through
 * the list's own equals, so the results depend on how NavigationGroup defines equality.
 */
package com.dravovel.pojo.navigation;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "导航")
public class Navigation {
    @ApiModelProperty(value = "分组信息")
    List<NavigationGroup> groups;

    @ApiModelProperty(value = "是否公共导航")
    boolean isPublic;


    public List<NavigationGroup> getGroups() {
        return groups;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setGroups(List<NavigationGroup> groups) {
        this.groups = groups;
    }

    /**
     * Named setPublic to pair with isPublic(), so under JavaBeans naming the property reads as
     * public rather than isPublic.
     */
    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }


    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Navigation)) return false;
        final Navigation other = (Navigation) o;
        if (!other.canEqual(this)) return false;
        final Object this$groups = this.getGroups();
        final Object other$groups = other.getGroups();
        if (this$groups == null ? other$groups != null : !this$groups.equals(other$groups)) return false;
        if (this.isPublic() != other.isPublic()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Navigation;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $groups = this.getGroups();
        // A null group list adds 43 and the flag adds 79 or 97. An empty navigation (null, false)
        // gives 1*59+43=102, then 102*59+97=6115.
        result = result * PRIME + ($groups == null ? 43 : $groups.hashCode());
        result = result * PRIME + (this.isPublic() ? 79 : 97);
        return result;
    }

    @Override
    public String toString() {
        return "Navigation(groups=" + this.getGroups() + ", isPublic=" + this.isPublic() + ")";
    }
}
