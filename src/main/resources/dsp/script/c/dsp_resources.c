/* Resources of the exported component <%%typeName%%>. Audio resources are the raw files the
 * designer writes: three big-endian ints (sample rate, channels, sample count), then each sample
 * as 24-bit fixed point in a big-endian int. */
#include "dsp_resources.h"

resource dsp_getresource_resource(int id) {
	for (int i = 0; i < dsp_numResources; i++)
		if (dsp_resources[i].id == id)
			return dsp_resources[i];
	return dsp_makeResource();
}

static int readInt(FILE* f) {
	unsigned char b[4] = { 0 };
	if (fread(b, 1, 4, f) != 4)
		return 0;
	return (int) ((unsigned) b[0] << 24 | (unsigned) b[1] << 16 | (unsigned) b[2] << 8 | b[3]);
}

buffer dsp_audiobuffer(const char* file) {
	buffer b = { 0 };
	FILE* f = fopen(file, "rb");
	if (f == NULL)
		return b;
	b.sampleRate = readInt(f);
	b.channels = readInt(f);
	b.len = readInt(f);
	b.buffer = calloc(b.len, sizeof(float));
	for (int i = 0; i < b.len; i++)
		b.buffer[i] = readInt(f) / 16777216.0f;
	fclose(f);
	return b;
}

buffer dsp_getresource_audio(int id) {
	resource r = dsp_getresource_resource(id);
	return r.resolved ? dsp_audiobuffer(r.resolved) : dsp_makeBuffer();
}

buffer8 dsp_getresource_raw(int id) {
	buffer8 b = { 0 };
	resource r = dsp_getresource_resource(id);
	FILE* f = r.resolved ? fopen(r.resolved, "rb") : NULL;
	if (f == NULL)
		return b;
	fseek(f, 0, SEEK_END);
	b.len = ftell(f);
	fseek(f, 0, SEEK_SET);
	b.buffer = malloc(b.len);
	b.len = fread(b.buffer, 1, b.len, f);
	fclose(f);
	return b;
}

/* no image decoder here: the image is empty */
image dsp_getresource_image(int id) {
	image img = { 0 };
	return img;
}
