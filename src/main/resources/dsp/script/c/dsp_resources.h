/* Resources of the exported component <%%typeName%%>: the table defined with the component and
 * the calls #resource: and #file:audio reach. */
#ifndef DSP_RESOURCES_H
#define DSP_RESOURCES_H

#include "dsp_common.h"

extern resource dsp_resources[];
extern int dsp_numResources;

resource dsp_getresource_resource(int id);
buffer dsp_getresource_audio(int id);
buffer8 dsp_getresource_raw(int id);
image dsp_getresource_image(int id);
buffer dsp_audiobuffer(const char* file);

#endif
